package de.evbenia.model.elements.persistence;

import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.logging.Logger;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.ImageElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**Stores the typed element instances of a single <code>TypeManager</code>
 * as an zipped byte stream. A version header is added to the written data.
 *
 */
public class TypedElementDataStreamWriter{



	/**Write all elements of given {@link TypeManager}. If writing fails,
	 * the problem is logged.
	 *
	 * @param tm			to write data of.
	 * @return              saved data stream.
	 */
	public byte[] writeElements(TypeManager tm){

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out;
		Deflater deflater = new java.util.zip.Deflater(Deflater.DEFAULT_COMPRESSION, true);

		try {

			out = new DataOutputStream(
					new DeflaterOutputStream(bos, deflater));

			for (TypedElement te: tm.getElements()){
				writeElement(out,te);
			}

			// close() finishes the deflate stream. Without it, the trailing compressed bytes would
			// be missing from bos.
			out.close();
		} catch (IOException e) {
			// On failure the problem is only logged, and whatever reached bos is still returned.
			Logger.logInternalError(this, "Problems writing table data", e);
		} finally {
			deflater.end();
		}

		byte[] uncompressed = bos.toByteArray();
		// Two extra bytes hold the format header.
		byte[] compressed = new byte[uncompressed.length+2];

		// Again safety first: don't move more then 50% or max n=100 bytes
		int length = (uncompressed.length < 100 ? uncompressed.length/2 : 100);

		//Shift first n bytes to end of stream, after two initial bytes for version information of data format.
		System.arraycopy(uncompressed, length, compressed, 2, uncompressed.length - length);
		// For example, 250 deflated bytes: bytes 100..249 go to positions 2..151, and bytes 0..99
		// go to 152..251.
		System.arraycopy(uncompressed, 0, compressed, uncompressed.length - length + 2, length);
		compressed[0] = (byte)127;
		// Version 5 matches TypedElementDataStreamReaderV5.
		compressed[1] = (byte)5;

		return compressed;
	}

	

	/**Write single element.
	 * 
	 * @param out		to write to.
	 * @param te		to write.
	 * @throws IOException
	 */
	private void writeElement (DataOutputStream out, TypedElement te) throws IOException{
		
		out.writeInt(te.pk);		
		TypeDefinition td = te.getType();		
		
		MapOfLists<PropertyDefinition, IFieldEntry> valuesToWrite = new MapOfLists<PropertyDefinition, IFieldEntry>();
		/*Decide which properties to write to stream:
		 * - for toMany decide for each single entry inside list
		 * - for inverse properties (keeping only data on direct side)
		 */
		for(PropertyDefinition pd: td.propDefs.getElementsWithoutNew()){
			
			// Single-valued properties whose reverse is to-many or primary are skipped. Their data
			// is kept on the other side of the relation.
			if(!pd.isToMany() && 
					(   (pd.reverse  != null) && 
						(pd.reverse.isToMany() || pd.reverse.primary ))){
				continue;
			}
			
			IFieldEntry value = te.getValueIfExist(pd);
			
			if(pd.isToMany()){				
				
				if(value != null){
				
					for( IListEntry element : ((PropertyList)value).list){
						
						// Entries after the first null in the list are not written.
						if(element == null)
							break;
						
						IFieldEntry entry = PropertyHandler.getCurrentEntry(element);
						
						// Only entries that resolve to a TypedElement are stored. Each is written
						// as its pk.
						if(entry instanceof TypedElement){
							valuesToWrite.addElement(pd, entry);
						}						
					}
				}
				
			}else{
				
				value = PropertyHandler.getCurrentEntry(value);
				// Default values are not written, so the reader leaves those fields at their
				// default.
				if(value != null && !pd.getType().isDefaultValue(value)){					
					valuesToWrite.addElement(pd, value);
				}
			}
		}

		// writeByte keeps only the low 8 bits of the count.
		out.writeByte(valuesToWrite.size());
		for(PropertyDefinition pd: valuesToWrite.keySet()){
			
			// Only the low 8 bits of the id are written, and the reader maps them back to 0..255.
			// The order of properties does not matter, because the reader looks them up by id.
			out.writeByte(pd.id);
			
			if(pd.isToMany()){
				
				List<IFieldEntry> list = valuesToWrite.getElements(pd);
				out.writeInt(list.size());
				
				for(IFieldEntry related : list){
					writeRelatedElement (out, (TypedElement)related);
				}
				
			}else if (pd.getType().isBaseType()){
				writeBaseTypeValue(out, valuesToWrite.getElements(pd).get(0));	
			}else{
				writeRelatedElement(out, (TypedElement)valuesToWrite.getElements(pd).get(0));	
			}
		}
	} 
	
	
	
	/**Write the value of a base type property.
	 * 
	 * @param out		to write to
	 * @param entry		to write
	 * @throws IOException
	 */
	public static void writeBaseTypeValue(DataOutputStream out, IFieldEntry entry) throws IOException{
		
		if(entry instanceof StringElement){
			
			String txt = (String)entry.getValue();			
			try{
				out.writeUTF(txt);				
			}catch(UTFDataFormatException ufde){
				//writeUTF accepts at most 65535 encoded bytes, so cut the text to fit.
				
				int strlen = txt.length();
				int c, count = 0;
				int i = 0;
		
				// Counts bytes in writeUTF's encoding. Chars 0x01..0x7F take 1 byte, chars above
				// 0x7FF take 3, and all others, including 0, take 2.
				for (i = 0; i < strlen; i++) {
				  c = txt.charAt(i);
				  if ((c >= 0x0001) && (c <= 0x007F)) {
					count++;
				  } else if (c > 0x07FF) {
					count += 3;
				  } else {
					count += 2;
				  }
				  if (count > 65535) {
					break;
				  }
				}
				
				// Drops char i and the one before it. For example, 70000 ASCII chars stop at i =
				// 65535 and keep 65534 chars.
				txt = txt.substring(0, i-1);
				out.writeUTF(txt);
			}
		}else if (entry instanceof IntegerElement){		
			out.writeInt ((Integer)entry.getValue());
		}else if(entry instanceof ImageElement){
			out.writeInt (((ImageElement)entry).id);
		}else if(entry instanceof DateElement){
			out.writeLong ((((DateElement)entry).getLongValue()));
		}else if(entry instanceof BooleanElement){
			out.writeBoolean ((Boolean)entry.getValue());
		}else if(entry instanceof ControlledPath){
			writeCPath(out, ((ControlledPath)entry));
		}else if(entry instanceof DecimalElement){
			out.writeDouble((Double)entry.getValue());
		}
	}
	
	
	
	/**Write a {@link ControlledPath} instance.
	 * 
	 * @param out		data target.
	 * @param cPath		to write.
	 * @throws IOException
	 */
	private static void writeCPath(DataOutputStream out, ControlledPath cPath) throws IOException{
		
		// An invalid path is written as a zero segment count.
		if(cPath.isValid()){
			TypedElement[] pathElements = cPath.getPathElements();
			out.writeByte(pathElements.length);
			
			for(TypedElement te: pathElements){
				// Only the low 8 bits of the type id are written, and the reader maps them back to
				// 0..255.
				out.writeByte(te.getType().id);
				out.writeInt (te.pk);
			}					
		}else{
			out.writeByte(0);
		}
	}
	
	
	
	/**Write only pk of related element.
	 * 
	 * @param out	target for writing.
	 * @param te	element to write.
	 * @throws IOException
	 */
	public static void writeRelatedElement (DataOutputStream out, TypedElement te) throws IOException{		
		out.writeInt (te.pk);
	}
	
	
}
