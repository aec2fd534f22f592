package de.evbenia.tableview.ui.config.facades;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.tableview.ui.config.jobs.EditLinkRuleJob;

import javafx.beans.binding.BooleanExpression;

/**
 * Standard facade implementation as wrapper for a column-rule.
 * 
 */
public class LinkFacade implements IRuleFacade, IChangeListener {
	
	/**
	 * The managed navigation rules containing links as defined
	 * by this column.
	 */
	private NavRuleManager mgr;
	
	/**
	 * Contextual ancestor of this column. 
	 */
	public final ColumnFacade column;
	
	/**
	 * Initializer.
	 */
	public LinkFacade(NavRuleManager mgr, ColumnFacade column) {
		this.mgr = mgr;
		this.column = column;
		// The facade listens to changes of the shared rule manager it is given.
		mgr.addListener(this);
	}
	
	/**
	 * Special accessor method for ui.
	 * 
	 * @return NavRuleManager.
	 */
	public NavRuleManager getRuleManager() {
		return mgr;
	}
	
	/**
	 * Enables undo events in TableView scope.
	 */
	@Override
	public UndoManager getUndoManager() {
		// Undo events go to the table controller reached through the column's container.
		return column.container.controller;
	}
	
	/**
	 * @see IRuleFacade#enablement()
	 */
	@Override
	public BooleanExpression enablement() {
		return column.container.controller.getEditableProperty();
	}
	
	/**
	 * @see IRuleFacade#applyEdit(String, String)
	 */
	@Override
	public void applyEdit(String old, String current) {
		JobContext ctx = new JobContext(this);
		// The previous text is passed as parameter so the job can restore it.
		ctx.params = old;
		EditLinkRuleJob.COMMAND.execute(ctx);
	}

}
