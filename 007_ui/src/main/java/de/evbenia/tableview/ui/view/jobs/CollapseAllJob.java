/*
 * Command job that collapses the tree branches of the rows selected in the active model tree
 * table. The static COMMAND ties the job to ModelTreeTableArea windows and supplies the binding
 * that enables it; execute then fetches that area through COMMAND.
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
 * Command accessible by active window that is the central model tree.
 * <p>
 * Collapses all elements that are currently selected.
 *
 */
public class CollapseAllJob extends Job {

	/** Default constructor. */
	public CollapseAllJob() {
		this.sameThread = true;
	}

	/** Associated WindowDependentCommand. */
	@SuppressWarnings("unchecked")
	public static final WindowDependentCommandType COMMAND = new WindowDependentCommandType(CollapseAllJob.class,
			ModelTreeTableArea.class, (IActivatable view) -> {
				// The command is enabled only while the tree's line rules, excluding those
				// returned by getElementsWithoutNew, number more than one. Passing lineRules as
				// the dependency makes the binding recompute whenever that list changes.
				TransactionalList<LineFacade> lineRules = ((ModelTreeTableArea) view).getTree().config.lineRules;
				return Bindings.createBooleanBinding(() -> {
					return lineRules.getElementsWithoutNew().size() > 1;
				}, lineRules);
			});

	@Override
	public void execute(JobContext ctx) {
		IActivatable area = COMMAND.getArea(ctx);
		TreeTableView<LineElement> table = ((ModelTreeTableArea) area).getTable();
		((ModelTreeTableArea) area).getTree().collapseAll(table.getSelectionModel().getSelectedItems());
		// A focus index of -1 leaves no row focused, and the following line then drops the
		// selection.
		table.getFocusModel().focus(-1);
		table.getSelectionModel().clearSelection();
	}
}
