/*
 * Saves global variables for the repository persistor. Its dirty state follows the undo list: once
 * setUndoManager binds it, the saver counts as dirty exactly while the undo list is non-empty. On
 * commit, getChangeItems has the manager assign ids and collect its change items, then stores a
 * fresh serialization of the list. writeChangeItem encodes each variable record in the layout that
 * VariablesLoader.readChangeRecordEntry reads back.
 */
package de.evbenia.model.variables.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class VariablesSaver implements IDataSaver {

	private RepositoryPersistor pers;
	/**
	 * Stays false until setUndoManager binds it to the undo list being non-empty.
	 */
	private final BooleanProperty hasUndo = new SimpleBooleanProperty();
	private final VariablesManager mgr;
	private final VariablesMemento memento;
	
	public VariablesSaver(VariablesManager mgr) {
		this.mgr = mgr;
		memento = new VariablesMemento(mgr);
	}
	
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
	}

	public double getPriorityLevel() {
		return 3.1;
	}

	public II18nMsg getDescription() {
		return I18NKeys.saveVarDesc;
	}

	public BooleanExpression dirty() {
		return hasUndo;
	}

	/**
	 * Reads the flag that the manager and the loader set when the variables were written back
	 * outside a normal commit.
	 */
	public boolean isFinalDirty() {
		return mgr.finalDirty;
	}


	public void resetFinalDirty() {
		mgr.finalDirty = false;
	}

	public void setUndoManager(UndoManager undoManager) {
		hasUndo.bind(undoManager.undoList.notEmpty());
	}

	/**
	 * Only when dirty, ids are assigned and the change items are gathered through the manager's
	 * update trigger. The serialized variables are then replaced, stored with timestamp 0. When
	 * not dirty, an empty list is returned and nothing is written.
	 */
	public List<? extends IChangeItem> getChangeItems() {
		if(dirty().get()) {
			List<? extends IChangeItem> items = mgr.commitDirtyElements();
			// update serialized variables
			pers.setVariables(StringUtil.toByteArray(memento.marshal(mgr)), 0l);
			return items;
		} 
		return Collections.<de.evbenia.core.undo.IChangeItem>emptyList();
	}

	/**
	 * Only record type 5 is written. The int kind goes out as a single byte, which holds the codes
	 * 1 to 5 unchanged. The string follows only for NAME, TYPE and RULE, in the same order the
	 * loader reads.
	 */
	public boolean writeChangeItem(IChangeItem item, DataOutputStream out) {
		// only variable change records are handled here
		if(item.getType()!=5)
			return false;
		VariablesChangeItem ci = (VariablesChangeItem)item;
		try {
			out.writeByte(ci.type);
			out.writeInt(ci.id);
			switch(ci.type) {
			case VariablesChangeItem.NAME:
			case VariablesChangeItem.TYPE:
			case VariablesChangeItem.RULE:
				out.writeUTF(ci.name);
			}
			return true;
		} catch(IOException e){
			return true;
		}
	}

	public void commitChanges(ChangeRecord record) {
	}


	/**
	 * Serializes the current variables right away and stores them with timestamp 0.
	 */
	public void persistGlobalVariables() {
		pers.setVariables(StringUtil.toByteArray(memento.marshal(mgr)), 0l);
	}

		
}
