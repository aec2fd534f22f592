package de.evbenia.startup.persistence.process;

/**
 * This interface is used while preparing a backup, and has to be
 * implemented by all components that store any (global, regular) 
 * persistence data and that need (special) handling in case of
 * a backup of data.
 */
public interface IBackupSupporter {

	/**
	 * Called to block persistence activities when the only safe
	 * point to create a valid snapshot of the persistence state
	 * of the system is reached: During the processing of the 
	 * change records.
	 */
	public void prepareForBackup();
}
