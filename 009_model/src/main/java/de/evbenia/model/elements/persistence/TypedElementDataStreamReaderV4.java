package de.evbenia.model.elements.persistence;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Message;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IFieldEntry;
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

/**
 * IFieldEntry stream reader, version 4.
 */
public class TypedElementDataStreamReaderV4 implements ITypedElementDataStreamReader {

	/** the type manager */
	protected TypeManager tm;

	/** the stream */
	private final DataInputStream in;

	/** the inflater of the stream; ended when the stream is closed */
	private final Inflater inflater = new Inflater(true);

	/** true while an element is partly read */
	private boolean elementStarted;

	/**
	 * Create the data stream reader
	 *
	 * @param tm the type manager
	 * @param stream the stream
	 * @throws InconsistentDataStructureException in case of problems
	 */
	public TypedElementDataStreamReaderV4(TypeManager tm, InputStream stream) throws InconsistentDataStructureException {
		this.tm = tm;
		
		// A ByteArrayInputStream is required because available() is used as the complete data
		// length.
		if (!(stream instanceof ByteArrayInputStream))
			throw new InternalError(new StringBuilder("InputStream for ").append(tm.getType())
											.append(" should be ByteArrayInputStream, but is ").append(stream.getClass()).toString());
		
		// 1. read all available bytes
		int length = ((ByteArrayInputStream)stream).available();
		byte[] bytes = new byte[length];
		try {
			// On a ByteArrayInputStream, a single read fills the whole array.
			stream.read(bytes);
		} catch (IOException e) {
			throw new InconsistentDataStructureException(new StringBuilder("Problem reading from stream of type: ").append(tm.getType().getName()).toString(), e);
		}
		
		// 2. move the trailing part (100 bytes, or half of a shorter file) to the beginning
		length = length < 100 ? length / 2 : 100;
		byte[] reordered = new byte[bytes.length];
		System.arraycopy(bytes, bytes.length - length, reordered, 0, length);
		System.arraycopy(bytes, 0, reordered, length, bytes.length - length);
		
		// 3. inflate and read as usual
		this.in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(reordered), inflater, 512));
	}
	
	@Override
	public void readElements() throws InconsistentDataStructureException {
		// iterate over all elements
		int elementCount = 0;
		final Message problems = Message.createCoverMessage(this, new I18NWrapper("Problems reading elements of type " + tm.getType().getName()));
		Exception elementError = null;

		try {
			// read elements until the end of the stream
			while (true) {
				readElement(in, problems);
				elementCount++;
			}
		} catch (EOFException e) {
			// OK this is expected, unless it ends an element
			if (elementStarted)
				problems.addError(new I18NWrapper(new StringBuilder("Unexpected end of data of type ").append(tm.getType().getName()).append(" at element ").append(elementCount).toString()), e);
			if (!problems.isEmpty())
				elementError = new CompositeProblemException(problems);

		} catch (Exception e) {			
			problems.addError(new I18NWrapper(new StringBuilder("Problems reading elements of type ").append(tm.getType().getName()).append(" at element ").append(elementCount).toString()), e);
			elementError = new CompositeProblemException(problems);

		} finally {
			// The stream is closed on every path, so a reader can load only once.
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				// do nothing
			}
			inflater.end();
		}

		if (elementError != null)
			throw new InconsistentDataStructureException("Problems reading elements", elementError);
	}

	/** Read an element. 
	 * @param in the stream
	 * @param problems an element for covering up problems
	 * @return the element */
	private TypedElement readElement(DataInputStream in, Message problems) throws IOException {
		// Element layout: int primary key, unsigned byte property count, then per property an id
		// byte and its value. To-many properties put an int value count before the values.
		int pk = in.readInt();
		final TypedElement te = tm.loadElement(pk);
		elementStarted = true;

		// get count of remaining propertys
		int count = in.readUnsignedByte();
		for (int i = 0; i < count; i++) {
			// which property was stored
			int id = in.readByte();
			// The id is read as an unsigned byte in the range 0 to 255, so -1 becomes 255.
			id = id < 0 ? id + 256 : id;
			// find property definition
			PropertyDefinition pd = tm.getType().getPropDef(id);
			// An unknown property id is recorded and ends reading, since the length of its value
			// is not known.
			if (pd == null) {
				// problem -> should break up
				problems.addInfo(new I18NWrapper(new StringBuilder().append(te).append(": property with id ").append(id).append(" not found.").toString()));
				throw new IOException(new StringBuilder().append(te).append(": property with id ").append(id).append(" not found.").toString());
			} else {
				if (pd.isToMany()) {
					int size = in.readInt();
					for (int j = 0; j < size; j++)
						readProperty(in, te, pd, problems);
				} else
					readProperty(in, te, pd, problems);
			}
		}
		elementStarted = false;
		return te;
	}
	
	/**
	 * Read a property. 
	 * @param in the stream
	 * @param te the typed element
	 * @param pd the property definition
	 * @param problems from element to collect problems
	 */
	protected void readProperty(DataInputStream in, TypedElement te, PropertyDefinition pd, Message problems) {
		// Assignment errors are recorded per property and not rethrown, so reading continues
		// with the next property. I/O errors are recorded and end reading.
		try {
			TypeDefinition type = pd.getType();
			IFieldEntry value = null;
			// special case of cPath
			if (type instanceof ControlledPathTypeDefinition)
				value = readControlledPath(in, te, (ControlledPathTypeDefinition)type);
			else if (type == null) {
				problems.addInfo(new I18NWrapper(new StringBuilder("No resulting type for ").append(te.getStringRepresentation()).append(".").append(pd.getName()).toString()));
				// A to-many entry is stored as the related element's pk and is skipped. The length
				// of any other value is not known, so reading ends.
				if (!pd.isToMany())
					throw new IOException(new StringBuilder("No resulting type for ").append(te).append(".").append(pd.getName()).toString());
				in.readInt();
			} else if (type.isBaseType()) {
				value = readBaseType(in, type);
			} else 
			value = readRelatedElement(in, te, pd);
		
			// Relations return null here; only base and controlled path values are set
			// immediately.
			try {
				if (value != null)
					PropertyHandler.setLoadedFieldEntry(te, pd, value);
		    } catch (Exception e) {
		    	problems.addError(new I18NWrapper(new StringBuilder(String.valueOf(te.getStringRepresentation())).append(".").append(pd.getName()).toString())  , e);
		    }
		} catch (IOException e) {
			problems.addError(new I18NWrapper(new StringBuilder("problem loading ").append(te).append(".").append(pd.getName()).toString()), e);
			throw new UncheckedIOException(e);
	    }
	}

	/**
	 * Read base type. 
	 * @param in the stream
	 * @param td the type definition
	 * @return the value
	 */
	public static IFieldEntry readBaseType(DataInputStream in, TypeDefinition td) throws IOException {
		// Encodings: string as modified UTF-8, integer as int, boolean, decimal as double, date as
		// long.
		if (td instanceof StringTypeDefinition)
			return new StringElement(in.readUTF());

		if (td instanceof IntegerTypeDefinition)
			return new IntegerElement(in.readInt());

		if (td instanceof BooleanTypeDefinition)
			return new BooleanElement(in.readBoolean());

		if (td instanceof DecimalTypeDefinition)
			return new DecimalElement(in.readDouble());

		if (td instanceof DateTypeDefinition)
			return new DateElement(Long.valueOf(in.readLong()));

		// if nothing other
		return null;
	}

	/** Read a controlled path.
	 * @param in input stream
	 * @param te the typed element to belong to
	 * @param td the cpath type definition
	 * @return the loaded ControlledPath entry */
	private ControlledPath readControlledPath(DataInputStream in, TypedElement te, ControlledPathTypeDefinition td) throws IOException {
		// Layout: signed byte segment count, then per segment an unsigned byte index and an int
		// primary key.
		final ControlledPath cPath = new ControlledPath(td);
		// read number of segments
		int size = in.readByte();

		// read path segments
		for (int i = 0; i < size; i++) {
			int relTypeIndex = in.readByte();
			relTypeIndex = relTypeIndex < 0 ? relTypeIndex + 256 : relTypeIndex;
			int relTypePk = in.readInt();
			cPath.addSegment(relTypeIndex, relTypePk);
		}
		
		// add to model loading process
		ControlledPathManager.getDefault().addLoadedCPaths(te, cPath);
		
		return cPath;
	}

	/** Reads in a related element primary key.
	 * Initialization will be performed on post initialization level.
	 * @param in the stream.
	 * @param te the typed element holding the relation.
	 * @param pd the property definition.
	 */
	private IFieldEntry readRelatedElement(DataInputStream in, TypedElement te, PropertyDefinition pd) throws IOException {
		// Only the key is kept. TablesLoader.initializeRelations resolves it once all elements
		// exist, so foreignKeys must still be present here.
		int relTypePk = in.readInt();
	    te.foreignKeys.addElement(pd, relTypePk);

	    return null;
	}

}
