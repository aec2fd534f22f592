/*
 * Condenses the undo list into at most one change item per variable id and kind: creations,
 * deletions, name changes and rule edits. Transactions are walked in list order, so a later entry
 * for the same id overwrites an earlier one. A deletion also cancels a creation recorded before
 * it. The undo list is cleared afterwards, so each call reports only the changes made since the
 * previous call.
 */
package de.evbenia.model.ui.variables.control;

import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.commands.jobs.DeleteElementJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.ruleparsing.jobs.EditNavRuleJob;
import de.evbenia.model.variables.persistence.VariablesChangeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UndoManager implementation for variables.
 *
 */
public class VariablesUndoManager extends UndoManager {


	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IChangeItem> collectOverallChanges() {
		List<IChangeItem> container = new ArrayList<>();
		Map<Integer, VariablesChangeItem> creates = new HashMap<>();
		Map<Integer, VariablesChangeItem> deletes = new HashMap<>();
		Map<Integer, VariablesChangeItem> names = new HashMap<>();
		Map<Integer, VariablesChangeItem> rules = new HashMap<>();

		for (ITransaction tr : undoList){
			
			// A set-value job can carry a newly created facade and also a value change, so it is
			// checked here for the creation and again below for the value.
			if (tr instanceof SetValueJob){
				
				IManaged e = ((SetValueJob)tr).getNewElement();
				if (e instanceof VariableFacade){
					int id = ((VariableFacade)e).getVariable().id;
					creates.put(id, new VariablesChangeItem(VariablesChangeItem.CREATE, id));
				}
			}

			// The rule item stores the variable's path as it is at collection time, so several
			// edits of one variable yield one item holding the current path.
			if (tr instanceof EditNavRuleJob){
				VariableDefinition var = ((VariableFacade)((EditNavRuleJob)tr).getRuleFacade()).getVariable();
				rules.put(var.id, new VariablesChangeItem(VariablesChangeItem.RULE, var.id, var.getPath()));
				continue;
			}
			
			if (tr instanceof SetValueJob){
				((SetValueJob)tr).extractValueChange((element, prop, value)->{
					VariableFacade facade = (VariableFacade)element;
					if (prop == facade.name){
						int id = ((VariableFacade)element).getVariable().id;
						names.put(id, new VariablesChangeItem(VariablesChangeItem.NAME, id, value.toString()));
					}
				});
				continue;
			}		

			if (tr instanceof DeleteElementJob){
	
				List<IManaged> list = ((DeleteElementJob)tr).elements;
				for (IManaged e : list){
					if (e instanceof VariableFacade){
						int id = ((VariableFacade)e).getVariable().id;
						deletes.put(id, new VariablesChangeItem(VariablesChangeItem.DELETE, id));
						// A variable created and deleted within the same batch loses its create
						// item, but its delete item is still reported.
						creates.remove(id);
					}
				}
				continue;
			}

		}

		// Items are emitted as creates, deletes, names, then rules, and within each group in
		// HashMap iteration order rather than transaction order.
		for (IChangeItem item : creates.values()){
			container.add(item);
		}
		for (IChangeItem item : deletes.values()){
			container.add(item);
		}
		for (IChangeItem item : names.values()){
			container.add(item);
		}
		for (IChangeItem item : rules.values()){
			container.add(item);
		}
		
		
		
		clearUndoList();
		
		return container;
	}


}
