/*
 * Turns the parametric filter manager's pending changes into change records and repository data.
 * Each change item holds the whole marshalled filter state rather than a difference. The manager's
 * undo list drives the dirty state, and getChangeItems empties it after producing at most one
 * item.
 */
package de.evbenia.model.filters.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

public class ParametricFiltersSaver implements IDataSaver {
	private RepositoryPersistor pers;
	private final ParametricFiltersManager mgr;
	private ParametricFilterMemento memento;
	
	public ParametricFiltersSaver( ParametricFiltersManager mgr ) {
		this.mgr = mgr;
		this.memento = new ParametricFilterMemento(mgr);
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataSaver#setRepositoryPersistor(de.evbenia.startup.persistence.repository.RepositoryPersistor)
	 */
	@Override
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataSaver#getPriorityLevel()
	 */
	@Override
	public double getPriorityLevel() {
		return 3.2;
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataSaver#getDescription()
	 */
	@Override
	public II18nMsg getDescription() {
		return I18NKeys.saveFilterDesc;
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataSaver#dirty()
	 */
	@Override
	public BooleanExpression dirty() {
		// Dirty while the manager's undo list has entries.
		return mgr.undoList.notEmpty();
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataSaver#isFinalDirty()
	 */
	@Override
	public boolean isFinalDirty() {
		return mgr.finalDirty;
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataSaver#resetFinalDirty()
	 */
	@Override
	public void resetFinalDirty() {
		mgr.finalDirty = false;
	}

	/**
	 * The changeType number of parametric filter records.
	 */
	static final byte CHANGE_TYPE = 4;

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataSaver#getChangeItems()
	 */
	@Override
	public List<IChangeItem> getChangeItems() {
		// Called before the dirty check and marshalling, so both see the state after committing
		// dirty elements.
		mgr.commitDirtyElements();
		
		List<IChangeItem> items = new ArrayList<IChangeItem>();
		// At most one item is created, and none when the undo list is empty.
		if ( dirty().get() ) {
			ParametricFiltersChangeItem item = new ParametricFiltersChangeItem();
			item.data = StringUtil.toByteArray(memento.marshal(mgr));
			// The repository copy is updated with a lastModified of 0, unlike applyChangeItem in
			// the loader, which passes the record's time.
			pers.setParametricFilters(item.data, 0L);
			items.add(item);
		}
		// Cleared in both branches, so the next call returns an empty list until new changes reach
		// the undo list.
		mgr.clearUndoList();
		return items;
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataSaver#writeChangeItem(de.evbenia.core.undo.IChangeItem, java.io.DataOutputStream)
	 */
	@Override
	public boolean writeChangeItem(IChangeItem item, DataOutputStream out) {
		// Items of other types return false and leave the stream untouched.
		if ( item.getType() != CHANGE_TYPE )
			return false;
		
		ParametricFiltersChangeItem ci = (ParametricFiltersChangeItem) item;
		try {
			// Length prefix then bytes, the layout readChangeRecordEntry in the loader expects.
			out.writeInt(ci.data.length);
			out.write(ci.data);
		} catch (IOException e) {
			// Write failures propagate as UncheckedIOException instead of a false result.
			throw new UncheckedIOException(e);
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataSaver#commitChanges(de.evbenia.startup.persistence.changeRecords.ChangeRecord)
	 */
	@Override
	public void commitChanges(ChangeRecord record) {
			
	}
	
	/**
	 * Stores the full current state in the persistor without creating a change item or touching
	 * the undo list.
	 */
	public void persistFilters() {
		pers.setParametricFilters(StringUtil.toByteArray(memento.marshal(mgr)), 0L);
	}

}
