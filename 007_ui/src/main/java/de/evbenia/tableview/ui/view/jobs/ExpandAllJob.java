/*
 * Command job that expands the tree branches of the rows selected in the active model tree table,
 * working the same way as the collapse job. COMMAND binds it to ModelTreeTableArea windows and
 * provides the enabling binding, and execute reaches the area through COMMAND.
 */
package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import javafx.beans.binding.Bindings;
import javafx.scene.control.TreeTableView;

/**
 * Associated (handler) class for the expand all row menu button/ menu item.
 * 
 * Expands all elements that are currently selected.
 * 
 *
 */
public class ExpandAllJob extends Job {

	/** Default constructor. */
	public ExpandAllJob() {
		this.sameThread = true;
	}

	/** Associated WindowDependentCommand. */
	@SuppressWarnings("unchecked")
	public static final WindowDependentCommandType COMMAND = new WindowDependentCommandType(ExpandAllJob.class,
			ModelTreeTableArea.class, (IActivatable view) -> {
				// The command stays enabled only while more than one line rule remains after
				// getElementsWithoutNew. The binding depends on lineRules, so it is re-evaluated
				// whenever that list changes.
				TransactionalList<LineFacade> lineRules = ((ModelTreeTableArea) view).getTree().config.lineRules;
				return Bindings.createBooleanBinding(() -> {
					return lineRules.getElementsWithoutNew().size() > 1;
				}, lineRules);
			});

	@Override
	public void execute(JobContext ctx) {
		IActivatable area = COMMAND.getArea(ctx);
		TreeTableView<LineElement> table = ((ModelTreeTableArea) area).getTable();
		((ModelTreeTableArea) area).getTree().expandAll(table.getSelectionModel().getSelectedItems());
		// Focusing index -1 removes the focus from every row before the selection is emptied.
		table.getFocusModel().focus(-1);
		table.getSelectionModel().clearSelection();
	}
}
