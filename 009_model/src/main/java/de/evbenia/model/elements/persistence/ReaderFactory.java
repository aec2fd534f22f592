/*
 * Creates and caches one data stream reader per type definition, opening the type's table data
 * from the repository persistor under the type id. The stream header selects the reader class: a
 * marker byte followed by a version byte. Versions 4 and 5 map to their readers, and any other
 * version closes the stream and raises an inconsistent-data error. A missing table yields null
 * instead of a reader.
 */
package de.evbenia.model.elements.persistence;

import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.startup.persistence.repository.InconsistentDataStructureException;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ReaderFactory {

	public static final byte FIRST_BYTE = (byte) ~((byte) 1 << 7);
	public static final byte VERSION_0 = 0;
	public static final byte VERSION_1 = 1;
	public static final byte VERSION_2 = 2;
	public static final byte VERSION_3 = 3;
	public static final byte VERSION_4 = 4;
	public static final byte VERSION_5 = 5;
	public static final byte VERSION_6 = 6;
	public static final byte VERSION_7 = 7;
	public static final byte VERSION_8 = 8;
	public static final byte VERSION_9 = 9;
	public static final int VERSION_10 = 10;
	public static final int VERSION_11 = 11;

	private final RepositoryPersistor pers;

	/**
	 * The cache is keyed by type definition; once a reader is stored, later calls return it
	 * without opening the table again.
	 */
	private Map<TypeDefinition, ITypedElementDataStreamReader> dataReaders = new HashMap<TypeDefinition, ITypedElementDataStreamReader>();

	public ReaderFactory(RepositoryPersistor pers) {
		this.pers = pers;
	}

	public ITypedElementDataStreamReader getDataReader(TypeManager tm) throws IOException,
			InconsistentDataStructureException {
		ITypedElementDataStreamReader dataReader = dataReaders.get(tm.getType());
		if (dataReader == null) {
			// The table name is the type id written as decimal text.
			InputStream is = pers.getTableData(tm.getType().id + "");

			if (is == null) return null;

			dataReader = getDataReader(tm, is);
		}

		return dataReader;
	}

	private ITypedElementDataStreamReader getDataReader(TypeManager tm, InputStream is) throws IOException,
			InconsistentDataStructureException {
		int version = -1;

		version = getProtocolVersion(is);

		ITypedElementDataStreamReader dataReader = getDataReader(tm, version, is);

		return dataReader;
	}

	private int getProtocolVersion(InputStream is) throws IOException {
		try {
			int start = is.read();

			// A stream that does not start with the marker is reported as version 0, which no
			// reader supports; the first byte is consumed either way.
			if (start != FIRST_BYTE) return VERSION_0;

			// At end of stream read returns -1, which is rejected later as an unsupported version.
			return is.read();
		} catch (IOException e) {
			// The stream is closed before rethrowing because no reader will take it over.
			try {
				is.close();
			} catch (IOException e2) {
				// ignore
			}

			throw e;
		}
	}

	private ITypedElementDataStreamReader getDataReader(TypeManager tm, int version, InputStream is)
			throws InconsistentDataStructureException {
		// return the same loader for each TypeDefinition
		ITypedElementDataStreamReader dataReader = dataReaders.get(tm.getType());
		if (dataReader == null) {
			switch (version) {
				case VERSION_4:
					dataReader = new TypedElementDataStreamReaderV4(tm, is);
					break;
				case VERSION_5:
					dataReader = new TypedElementDataStreamReaderV5(tm, is);
					break;
				default:
					// No reader takes the stream for an unsupported version, so it is closed here;
					// a close error is ignored so that the caller sees the version error.
					try {
						is.close();
					} catch (IOException e) {
						// ignore
					}
					throw new InconsistentDataStructureException("Not supported version number: " + version
							+ " for loading " + tm.getType().getName() + " data.");
			}

			// Only readers that were created successfully reach the cache.
			dataReaders.put(tm.getType(), dataReader);
		}
		return dataReader;
	}

}
