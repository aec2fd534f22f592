package de.evbenia.startup.persistence.repository;

/**
 * Interface of an object which is a part of the RepositoryPersistor.<br/>
 * It manages the multi user handling.
 */
public interface IMultiUserHandler {
	
	/**
	 * Checks the multi user state
	 * @return true if in multi user mode
	 */
	public boolean isMultiUserMode();
	
	/**
	 * Checks if there is only one user with the change record user ID<br/>
	 * @return true if single user mode
	 */
	public boolean isSingleUser();
	
	/**
	 * Checks the change record user ID of an entry if it fits to the<br/>
	 * user ID of the application or not.
	 * @param userId the user ID to be compared
	 * @return true if the user ID belongs to the current user
	 */
	public boolean isCurrentUserId(String userId);
}
