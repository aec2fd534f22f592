/*
 * Rebuilds the global variables held by a VariablesManager at startup. It first parses the
 * repository's serialized variables through a VariablesMemento. It then replays logged
 * VariablesChangeItem records: readChangeRecordEntry decodes each one, applyChangeItem applies it
 * to the manager's variable list by id, and finalizeChangeRecordReading writes the updated list
 * back to the persistor. The replay methods share the lastModified field, which stays at -1 until
 * an item is applied.
 */
package de.evbenia.model.variables.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.InconsistentDataStructureException;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

public class VariablesLoader implements IDataLoader {

	private RepositoryPersistor pers;
	private VariablesMemento memento;
	/**
	 * Timestamp of the most recently applied change item. The value -1 means nothing was applied
	 * since the last finalize.
	 */
	private long lastModified;
	
	{
		lastModified = -1l;
	}
	
	public VariablesLoader(VariablesManager mgr) {
		memento = new VariablesMemento(mgr);
	}
	
	
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
	}

	public double getPriorityLevel() {
		return 3.1;
	}

	public II18nMsg getLoadDescription() {
		return I18NKeys.varLoadTask;
	}

	public II18nMsg getInitDescription() {
		return null;
	}

	public void dispose() {
	}

	/**
	 * Loads only when the persistor reports a repository file. The memento then fills the existing
	 * manager from the stored text. A FileNotFoundException leaves the variables untouched. Any
	 * other I/O error is rethrown as an inconsistent data structure.
	 */
	public void loadData() throws InconsistentDataStructureException {
		if(pers.hasRepositoryFile()) {
			try {
				memento.loadAndInstantiate(new StringReader(pers.getVariables()));
			} catch(FileNotFoundException e) {

			} catch (IOException e) {
				throw new InconsistentDataStructureException("Cannot load variables from repository.",e);
			}
		}
	}

	public void initializeData() {
	}


	/**
	 * Decodes the layout that VariablesSaver.writeChangeItem produces: one byte for the kind, an
	 * int id, and a UTF string only for NAME, TYPE and RULE. Records of another type return null
	 * so other loaders can claim them, and a read failure also yields null.
	 */
	public IChangeItem readChangeRecordEntry(byte type, DataInputStream in) {
		// only variable change records are handled here
		if(type!=5)
			return null;
		try {
			VariablesChangeItem ci = new VariablesChangeItem(in.readByte(), in.readInt());
			switch(ci.type) {
			case VariablesChangeItem.NAME:
			case VariablesChangeItem.TYPE:
			case VariablesChangeItem.RULE:
				ci.name = in.readUTF();
			}
			return ci;
		} catch (IOException e) {
			return null;
		}
	}


	/**
	 * Looks up the target variable by a linear scan over the manager's list, matching on id.
	 * CREATE requires the id to be absent, and every other kind requires it to be present;
	 * otherwise an ApplyChangeRecordException stops the replay. The timestamp is stored before any
	 * of these checks run.
	 */
	public boolean applyChangeItem(IChangeItem item, String userId, long lastModified) throws ApplyChangeRecordException {
		if(!(item instanceof VariablesChangeItem)) 
			return false;
		this.lastModified = lastModified;
		// search for id in list
		List<VariableDefinition> variables = memento.mgr.globalContext.validationCtx.variables;
		VariablesChangeItem ci = (VariablesChangeItem)item;
		VariableDefinition var = null;
		for(VariableDefinition candidate : variables) {
			if(candidate.id==ci.id) {
				var = candidate;
				break;
			}
		}
		if(ci.type == VariablesChangeItem.CREATE) {
			if(var!=null) 
				throw new ApplyChangeRecordException("Variable already exist: "+var.getName()+" id="+ci.id);
			// create new Variable
			var = new VariableDefinition();
			var.id = ci.id;
			// The variable joins the list before its trigger fires, so the manager's list listener
			// has already hooked its rule listener by then.
			variables.add(var);
			var.changeTrigger.changed();
		} else {
			if(var==null) 
				throw new ApplyChangeRecordException("Variable doesn''t exist. id="+ci.id);
			switch(ci.type) {
			case VariablesChangeItem.DELETE:{
				variables.remove(var);
				var.changeTrigger.changed();
				break;
			}
			// The string value goes to the setter that matches the kind: a name, a type, or a rule
			// path.
			case VariablesChangeItem.NAME:  
				var.setName(ci.name);
				break;
			case VariablesChangeItem.TYPE:
				var.setType(ci.name);
				break;
			case VariablesChangeItem.RULE:
				var.setPath(ci.name);
			}
		}
		return true;
	}

	/**
	 * Runs after all records are replayed. If at least one item was applied, the whole list is
	 * serialized again and stored with the last item's timestamp, and finalDirty is raised.
	 * Resetting to -1 keeps a later pass with no changes from writing again.
	 */
	public void finalizeChangeRecordReading() {
		// update serialized variables
		if(lastModified!=-1l) {
			pers.setVariables(StringUtil.toByteArray(memento.marshal(memento.mgr)), lastModified);
			memento.mgr.finalDirty = true;
		}
		lastModified = -1l;
		
	}
	
	
}
