package de.evbenia.core.accessControl;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A record of an administration change.
 *
 */
public interface IAdminHistoryDataRecord {

	/**
	 * @return true if the administration change can be transmitted without corporate privileges
	 */
	boolean isPublic();
	
	/**
	 * @return the type identifying the derived implementation
	 */
	int getType();
	
	/**
	 * Marshaling data required for building the whole object again.
	 * @param out to be written into
	 * @throws IOException on IO issue
	 */
	void marshal(DataOutputStream out) throws IOException;
	
}
