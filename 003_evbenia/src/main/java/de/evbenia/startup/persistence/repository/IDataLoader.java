package de.evbenia.startup.persistence.repository;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.startup.persistence.changeRecords.ApplyChangeRecordException;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Interface of data loaders, which is responsible for accessing data<br/>
 * of an repository. Such a data loader can be registered at an object of<br/>
 * type {@link de.evbenia.startup.persistence.repository.RepositoryPersistor}
 */
public interface IDataLoader {
	
	/**
	 * RepositoryPersistor calls all IDataLoaders. The RepositoryPersistor<br/>
	 * calls the contributors in the order of the priority level values of the contributors.
	 * That means a contributor with a smaller priority value is called before <br/>
	 * a contributor with a larger priority value.
	 * @return the priority level value
	 */
	public double getPriorityLevel();
	
	/**
	 * Sets the repository persistor of this data loader. The RepositoryPersistor
	 * is the caller and user of the DataLoader.
	 * @param rp repository persistor
	 */
	public void setRepositoryPersistor(RepositoryPersistor rp);
	
	/**
	 * Loads the data of the repository into temporary resources
	 * @throws IOException if loading the data fails
	 */
	public void loadData() throws IOException;
	
	/**
	 * Initializes the data from the loaded resources
	 * @throws CompositeProblemException strict mode problems occurred
	 */
	public void initializeData() throws CompositeProblemException;
	
	/**
	 * Disposes the loaded data
	 */
	public void dispose();
	
	/**
	 * Provides the loading description for a progress task of type {@link II18nMsg}
	 * @return message key
	 */
	public II18nMsg getLoadDescription();

	/**
	 * Provides the init description for a progress task of type {@link II18nMsg}
	 * @return message key
	 */
	public II18nMsg getInitDescription();
	
	/**
	 * External change item records can contain change data in binary format. The<br/>
	 * change record reading iterates over the stored data<br/>
	 * and calls this data reader.
	 */
	public IChangeItem readChangeRecordEntry(byte type, DataInputStream dataInputStream) throws IOException, ApplyChangeRecordException;
	
	/**
	 * Apply a change to an DataLoader entry
	 * @param item the change item
	 */
	public boolean applyChangeItem(IChangeItem item, String chunkCreator, long creationTime) throws ApplyChangeRecordException;
	
	/**
	 * Finalizing the change record reading. The call of this operation terminates the<br/>
	 * reading process of mementos from the change item file.
	 */
	public void finalizeChangeRecordReading();
}
