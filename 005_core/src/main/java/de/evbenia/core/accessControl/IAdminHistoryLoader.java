package de.evbenia.core.accessControl;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Interface for loading administration history records.
 *
 */
public interface IAdminHistoryLoader {

	/** 
	 * @return a unique ID to identify the record type handled by this loader
	 */
	int getAdminHistoryRecordType();
	
	/**
	 * create an implementation with the help of unmarshaling
	 * @param in {@link DataInputStream} containing the record data
	 * @return  an implementation respective to the given data
	 * @throws IOException on problems reading the data
	 */
	IAdminHistoryDataRecord loadHistoryRecord(DataInputStream in) throws IOException;
	
}
