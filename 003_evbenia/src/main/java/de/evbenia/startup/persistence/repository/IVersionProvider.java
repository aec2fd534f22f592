package de.evbenia.startup.persistence.repository;

import de.evbenia.startup.NoSuccessfulInitException;

/**
 * Interface of data provider which is responsible version number<br/>
 * to an repository. Such a version provider can be registered at an object of<br/>
 * type {@link de.evbenia.startup.persistence.repository.RepositoryPersistor}
 */
public interface IVersionProvider {

	/**
	 * Version number 1
	 */
	public final static byte VERSION_1 = 1;
	
	/**
	 * Checks the versionmuber and throws exceptions if they do not fit<br/>
	 * the internal required version number.
	 * @param readVersion the version number which has been read from an file
	 * @throws NoSuccessfulInitException the used versionnumber is not supported in this context
	 */
	public void checkVersion(int readVersion) throws NoSuccessfulInitException;

	/**
	 * Provides the version number for this repository
	 * @return the version number
	 */
	public int getVersion();
}
