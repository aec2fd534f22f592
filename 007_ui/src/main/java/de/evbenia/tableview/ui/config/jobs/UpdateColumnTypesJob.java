/*
 * Recomputes the column containers of a view's table and records the change as undoable only if
 * the list of containers changed. undo and redo are the same swap between the stored list and the
 * controller's current one.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ConditionalCommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;

import java.util.LinkedList;
import java.util.List;

/** Complete set of context object types for the table of a view */

public class UpdateColumnTypesJob extends Transaction {
	
	public UpdateColumnTypesJob() {
		sameThread = false;
	}

	/**
	 * The command is enabled according to ConfigViewJobSupport.getEditableProperty.
	 */
	public static final CommandType COMMAND = new ConditionalCommandType(UpdateColumnTypesJob.class,ctx->ConfigViewJobSupport.getEditableProperty(ctx));
	
	private TableConfigController controller;
	private List<ColumnsContainerFacade> containers;

	public void execute(JobContext ctx) {
		controller = ConfigViewJobSupport.getController(ctx);
		if (controller!=null) {
			// Takes a snapshot before the update, for comparison and for undo.
			containers = new LinkedList<>(controller.containers);
			controller.updateColumnContainers();
			// List.equals compares elements in order, so a reordered set of containers also counts
			// as a change.
			if (!containers.equals(controller.containers))
				controller.addAndCommitTransaction(this);
		}
	}
	
	@Override
	public void undo() {
		// Swaps the stored list with the current one. For example, with stored [A] and current
		// [A,B], undo leaves current [A] and stored [A,B], and redo reverses that.
		List<ColumnsContainerFacade> old = containers;
		containers = new LinkedList<>(controller.containers);
		controller.containers.setAll(old);
		
	}

	@Override
	public void redo() {
		List<ColumnsContainerFacade> old = containers;
		containers = new LinkedList<>(controller.containers);
		controller.containers.setAll(old);
	}
	
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.columnContainerChanged;
	}

}
