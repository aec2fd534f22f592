package de.evbenia.startup.persistence.repository;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

/**
 * Interface of data savers, which is responsible for saving data<br/>
 * to an repository. Such a data saver can be registered at an object of<br/>
 * type {@link de.evbenia.startup.persistence.repository.RepositoryPersistor}
 */
public interface IDataSaver {
	
	/**
	 * RepositoryPersistor calls all IDataSavers. The RepositoryPersistor<br/>
	 * calls the contributors in the order of the priority level values of the contributors.
	 * That means a contributor with a smaller priority value is called before <br/>
	 * a contributor with a larger priority value.
	 * @return the priority level value
	 */
	public double getPriorityLevel();
	
	/**
	 * Sets the repository persistor of this data saver. The RepositoryPersistor
	 * is the caller and user of the DataSaver.
	 * @param rp repository persistor
	 */
	public void setRepositoryPersistor(RepositoryPersistor rp);
	
	/**
	 * Provides the description for a ui task of type {@link II18nMsg}
	 * @return message key
	 */
	public II18nMsg getDescription();
	
	/**
	 * Provides the boolean property of the DataSaver marking if changes exist in within this Saver.
	 */
	public BooleanExpression dirty();

	/**
	 * Same as {@link #dirty()} but short for a direct call without using binding values
	 * @return {@code true} if the saver considers itself as dirty
	 */
	public default boolean isDirty() {
		// An implementation may return null from dirty(). A null expression counts as not dirty,
		// so callers of isDirty never have to check for null.
		BooleanExpression dirty = dirty();
		// This reads the current value of the expression once and sets up no binding. That makes
		// it suitable for quick checks such as deciding whether anything has to be saved, where
		// listening to later changes is not wanted.
		if (dirty != null && dirty.get()) {
			return true;
		}
		else return false;
	}
	
	/**
	 * Returns the change items which have been created with changes to entries.
	 * @return the change items of the data saver
	 * @throws IOException if the change items cannot be provided
	 */
	public List<? extends IChangeItem> getChangeItems() throws IOException;
	
	/**
	 * The saved change items are persistent in change record files. The DataSaver<br/>
	 * has to write the data into the provided dos data output stream. Also a method<br/>
	 * to read the data from a dis data input stream has to exist.
	 * 
	 * @param changeItem the change item
	 * @param dos data output stream to save the change item
	 * @return true if the change item has been saved
	 * @throws IOException if writing fails
	 */
	public boolean writeChangeItem(IChangeItem changeItem, DataOutputStream dos) throws IOException;

	/**
	 * Commits the changes of this saver. The {@link ChangeRecord} describes the last<br/>
	 * change record file in which this stores entry can occur.
	 * @param lastChangeFile the last change record file
	 */
	public void commitChanges(ChangeRecord lastChangeFile);
	
	/**
	 * Returns {@code true} if this saver is considered as dirty based on a final<br/>
	 * state of the data. Usually this can be the same as {@link #dirty()} but for<br/>
	 * some special cases {@link #dirty()} can be false but still {@link #isFinalDirty()}<br/>
	 * delivers {@code true}.
	 * @return {@code true} if final dirty operation is needed.
	 */
	public boolean isFinalDirty();
	
	/**
	 * Resets the operation of {@link #isFinalDirty()}. An implementation of  {@link #commitChanges(ChangeRecord)}<br/>
	 * probably should call this operation at the very end of its implementation.
	 */
	public void resetFinalDirty();
}
