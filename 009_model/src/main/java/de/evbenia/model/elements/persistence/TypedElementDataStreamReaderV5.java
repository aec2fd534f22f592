package de.evbenia.model.elements.persistence;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Message;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.ImageElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ControlledPathManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DecimalTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.ImageTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;
import de.evbenia.startup.persistence.repository.InconsistentDataStructureException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**Reads <code>typedElement</code> instances from binary file storage. File version
 *  V5.
 *
 */
public class TypedElementDataStreamReaderV5 implements ITypedElementDataStreamReader{
	
	/**Type information. */
	protected TypeManager tm;	
	
	/**The data stream to read from. */
	private final DataInputStream in;
	
	/**Inflater of the data stream; ended when the stream is closed. */
	private final Inflater inflater;
	
	/**True while an element is partly read. */
	private boolean elementStarted;
	
	

	/**Create new reader for specific <code>typedElement</code> implementation.
	 * 
	 * @param tm 			to read data for.
	 * @param stream_ 		source of data
	 * @throws InconsistentDataStructureException 
	 */
	public TypedElementDataStreamReaderV5(TypeManager tm, InputStream stream_) throws InconsistentDataStructureException{
		
		// Only a ByteArrayInputStream is accepted, because available() must report the whole
		// remaining payload for the single read below.
		this.tm = tm;

		/* The writer moved the first n bytes of compressed data to the end of the stream;
		 * move them back to the front before inflating.*/
		
		if(!(stream_ instanceof ByteArrayInputStream)){
			throw new InternalError("InputStream for "+tm.getType()+" should be ByteArrayInputStream, but is "+stream_.getClass());
		}		

		// For the shift to be undone, this length must equal the length of the writer's deflated
		// output. The stream must therefore start after the two version bytes the writer puts in
		// front.
		int length = ((ByteArrayInputStream)stream_).available();
		byte[] bytes = new byte[length];

		try {
			stream_.read(bytes);
		} catch (IOException e) {
			throw new InconsistentDataStructureException("Problem reading from stream of type: "+tm.getType().getName(), e);
		}

		//Shift at most n = 100 bytes, but not more than 50% of complete data stream.
		length = (length < 100 ? length/2 : 100);
		byte[] reordered = new byte[bytes.length];

		//Careful: shifting of last n bytes back to head of data.
		System.arraycopy(bytes, bytes.length - length, reordered, 0, length);
		// Moves the last length bytes to the front and appends the rest, undoing the writer's
		// rotation.
		System.arraycopy(bytes, 0, reordered, length, bytes.length - length);

		// Inflater(true) reads raw deflate data without a zlib header, matching the writer's
		// Deflater(..., true).
		this.inflater = new Inflater(true);
		this.in = new DataInputStream(
				new InflaterInputStream(
						new ByteArrayInputStream(reordered), 
						inflater, 
						512));
	} 
	
	
	
	/**Reads the elements for the current data stream table.
	 * 
	 * @throws InconsistentDataStructureException
	 */
	@Override
	public void readElements() throws InconsistentDataStructureException{
		
		// Problems from single properties are collected here. Reading continues past them, and
		// they are raised together at the end.
		Message problems = Message.createCoverMessage(this, new I18NWrapper("Problems reading elements of type "+tm.getType().getName()));
		int i = 0;
		Exception failure = null;
		try {	
			// The element count is not stored. The stream is read until the inflater reports end
			// of data with EOFException.
			while (true) {
				readElement(in, problems);
				i++;
			}
		}catch(EOFException eofe){
			if(elementStarted){
				problems.addError(new I18NWrapper("Unexpected end of data of type "+tm.getType().getName()+" at element "+i), eofe);
			}
			if(!problems.isEmpty()){
				failure = new CompositeProblemException(problems);
			}
		}
		catch (Exception e) {
			
			// Any other exception stops reading. i names the zero-based element that failed.
			problems.addError(new I18NWrapper("Problems reading elements of type "+tm.getType().getName()+" at element "+i), e);
			failure = new CompositeProblemException(problems);
		}finally{
			
			// The stream is closed in every case, so a reader can only be used once.
			try {
				if(in != null){
					in.close();
				}
			} catch (IOException e) {
				//ignore;
			}
			inflater.end();
		}
		
		if(failure != null){
			throw new InconsistentDataStructureException("Problems reading elements", failure);
		}		
	}
	
	
	
	/**Do actually read given element.
	 * 
	 * @param in		data source.
	 * @return			element after reading
	 * @throws IOException
	 */
	private TypedElement readElement(DataInputStream in, Message problems) throws IOException{
		
		// The field order must match TypedElementDataStreamWriter.writeElement: pk, property count
		// byte, then per property an id byte and its value.
		int pk = in.readInt();		
		TypedElement te = tm.loadElement(pk);
		elementStarted = true;
		
		int count = in.readUnsignedByte();
		for(int i = 0; i < count; i++){
			
			// Property ids are written as one byte. Values above 127 come back negative and are
			// mapped to 0..255. For example, -56 becomes 200.
			int id = in.readByte();
			if(id < 0){
				id = 256 + id;
			}
			PropertyDefinition pd = tm.getType().getPropDef(id);			
			
			if(pd == null){
				problems.addInfo(new I18NWrapper(te+": property with id "+id+" not found."));
				// The length of its value is not known, so reading ends.
				throw new IOException(te+": property with id "+id+" not found.");
			}else{
				if(pd.isToMany()){
					// A to-many property carries an int entry count, followed by one value per
					// entry.
					int size = in.readInt();
					for(int j = 0; j < size; j++){
						readProperty(in, te, pd, problems);
					}
				}else{
					readProperty(in, te, pd, problems);
				}
			}
		}
	
		elementStarted = false;
		return te;
	}
	
	
	
	/**Do read referenced property.
	 * 
	 * @param in
	 * @param te
	 * @param pd
	 */
	protected void readProperty(DataInputStream in, TypedElement te, PropertyDefinition pd, Message problems){
		
		// An IOException here is recorded in problems and ends reading, since the stream position
		// is then lost.
		try {
			TypeDefinition type = pd.getType();
			IFieldEntry value = null;
			
			// The ControlledPath check must come before the null and base-type checks. The path is
			// also registered with ControlledPathManager in addition to being set on the element.
			if( type instanceof ControlledPathTypeDefinition){
				value = readControlledPath(in, (ControlledPathTypeDefinition)type);
				ControlledPathManager.getDefault().addLoadedCPaths(te, (ControlledPath)value);
			}else if(type == null){
				problems.addInfo(new I18NWrapper("No resulting type for "+te.getStringRepresentation()+"."+pd.getName()));
				// A to-many entry is stored as the related element's pk and is skipped. The length
				// of any other value is not known, so reading ends.
				if(!pd.isToMany()){
					throw new IOException("No resulting type for "+te+"."+pd.getName());
				}
				in.readInt();
			}else if( type.isBaseType()){
				value = readBaseType(in, type);
			}else{
				value = readRelatedElement(in, te, pd);
			}
			
			// Related elements return null and are not set here. Only their foreign key is kept.
			if(value != null){
				try{
					PropertyHandler.setLoadedFieldEntry(te, pd, value);
				}catch(Exception e){
					problems.addError(new I18NWrapper(te.getStringRepresentation()+"."+pd.getName()), e);					
				}
			}
			
		} catch (IOException e) {
			problems.addError(new I18NWrapper("problem loading "+te+"."+pd.getName()), e);
			throw new UncheckedIOException(e);
		}
	}
	
	
	/**
	 * Each read must use the same width the writer used for that type. An unknown type consumes
	 * nothing and returns null.
	 */
	public static IFieldEntry readBaseType(DataInputStream in, TypeDefinition td) throws IOException {
		
		IFieldEntry value = null;
		
		if(td instanceof StringTypeDefinition){
			value = new StringElement(in.readUTF());
		}else if(td instanceof IntegerTypeDefinition){
			value = new IntegerElement (in.readInt());
		}else if(td instanceof BooleanTypeDefinition){
			value = new BooleanElement(in.readBoolean());
		}else if(td instanceof DecimalTypeDefinition){
			value = new DecimalElement(in.readDouble());
		}else if(td instanceof DateTypeDefinition){
			value = new DateElement(in.readLong());
		}else if(td instanceof ImageTypeDefinition){
			value = new ImageElement(in.readInt());
		}
	
		return value;
	}
	
	
	public static ControlledPath readControlledPath(DataInputStream in, ControlledPathTypeDefinition td) throws IOException {
		
		ControlledPath cPath = new ControlledPath(td);
		// An invalid path is written with 0 segments and is read back as a path without segments.
		int size = in.readByte();
		for(int i = 0; i < size; i++){
			//index > 127 is read as negative byte
			int relTypeIndex = in.readByte();
			if(relTypeIndex < 0)
				relTypeIndex = 256 + relTypeIndex;
			int relTypePk = in.readInt();			
			cPath.addSegment(relTypeIndex, relTypePk);
		}
		return cPath;
	}
	
	
	
	/**Read a related element.
	 * 
	 * @param in
	 * @param te
	 * @param pd
	 * @return
	 * @throws IOException
	 */
	private IFieldEntry readRelatedElement(DataInputStream in, TypedElement te, PropertyDefinition pd) throws IOException{
		
		// Only the pk is stored. The element is resolved later from te.foreignKeys.
		int relTypePk = in.readInt();
		//keep the foreign key for resolving later
		te.foreignKeys.addElement(pd, relTypePk);
		
		return null;
	}
}
