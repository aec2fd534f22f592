package de.evbenia.core.accessControl;

import java.util.Map;

/**
 * An interface for the administration change item indicating the action. If it is a "delete" action
 * {@link #wasDeleted()} will return true and in this case {@link #getDeletedCandidates()} provides the deleted units.
 */
public interface IProtectedHistoryDataRecord {

	/**
	 * Check for admins delete action.
	 * @return true if the event held in this element caused a deletion
	 */
	boolean wasDeleted();
	
	/**
	 * @return a map holding the ID assigned to the <code>IProtectedUnit</code> at the point in time of the record
	 * and its name
	 */
	Map<Integer, String> getDeletedCandidates();
	
}
