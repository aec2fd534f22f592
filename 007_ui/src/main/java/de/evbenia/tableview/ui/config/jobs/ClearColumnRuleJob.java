package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deletes the path from the selected column rules
 * and disables their editability as well.
 * 
 */
public class ClearColumnRuleJob extends Transaction {

	public ClearColumnRuleJob() {
		this.sameThread = false; 
	}
	
	/**
	 * Offered only when every selected element is a column facade and there is at least one.
	 */
	public static final CommandType COMMAND = new ListeningCommandType(ClearColumnRuleJob.class, (ctx, prim) -> {
		boolean showIcon = false;
		boolean otherElements = false;
		
		for (Object o : ctx.getElements()) {
			if (o instanceof ColumnFacade) {
				ConfigViewJobSupport.checkEditable(ctx);
				showIcon = true;
			} else {
				otherElements = true;
			}
		}
		
		if (showIcon && !otherElements)
			return true;
		
		return false;
	});
		
	private Map<ColumnFacade, String> oldRules = new HashMap<>();
	private Set<ColumnFacade> oldEditable = new HashSet<>();

	/**
	 * Deletes all selected column rules and disables their
	 * ruleEditability.
	 * 
	 * All changes are summarized in one transaction.
	 */
	@Override
	public void execute(JobContext ctx) {
		// The elements are iterated over a copy of the context's list.
		List<Object> cols = new LinkedList<>(ctx.getElements());
		
		for (Object o : cols) {

			ColumnFacade facade = (ColumnFacade) o;
			
			String oldRule = facade.getRuleManager().getText();
			// Columns with a blank rule are left untouched and are not part of the transaction.
			if (oldRule.trim().isEmpty())
				continue;
			oldRules.put(facade, oldRule);
			facade.setText("");
			
			// Only columns whose editability was really switched off are recorded, so undo
			// re-enables only those.
			if (facade.setEditEnabled(false, false))
				oldEditable.add(facade);
			facade.container.controller.updateColumnContent(facade, true); // to update editability
		}
		
		if (!oldRules.isEmpty()) {
			// Undo is registered only if at least one rule was cleared.
			registerUndo(ctx);
		}
	}

	@Override
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.columnRuleRemoved;
	}

	/**
	 * Resets old paths and ruleEditability to facades.
	 */
	@Override
	public void undo() {
		for (ColumnFacade facade : oldRules.keySet()) {
			facade.setText(oldRules.get(facade));
			if (oldEditable.contains(facade)) {
				facade.setEditEnabled(true, false);
			}
			facade.container.controller.updateColumnContent(facade, true); // to update editability
		}
	}

	/**
	 * Sets an empty path to all old column rules.
	 */
	@Override
	public void redo() {
		for (ColumnFacade facade : oldRules.keySet()) {
			facade.setText("");
			if (oldEditable.contains(facade)) {
				facade.setEditEnabled(false, false);
			}
			facade.container.controller.updateColumnContent(facade, true); // to update editability
		}
	}

	/**
	 * Return the columns with now removed path as
	 * dirty elements, so the toolbar can be instantly adjusted.
	 */
	@Override
	public Set<ColumnFacade> getDirtyElement() {
		// Returns the live key set of the stored old rules.
		return oldRules.keySet();
	}

}
