package de.evbenia.startup.persistence.repository;

import java.io.IOException;

/**
 * Interface of data base which is responsible to save interim data<br/>
 * to an repository. Such a data base can be registered at an object of<br/>
 * type {@link de.evbenia.startup.persistence.repository.RepositoryPersistor}
 */
public interface IInterimFileContributor {
	
	/**
	 * Called during the commit of the changes within the inputdata. Commits need saving all data.
	 */
	public void saveData() throws IOException;
}
