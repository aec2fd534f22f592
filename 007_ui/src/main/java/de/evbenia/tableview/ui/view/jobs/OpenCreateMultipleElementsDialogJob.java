/*
 * Opens the dialog for creating multiple elements under the focused line of a model tree table.
 * One dialog instance is created on first use and registered once with the default windows
 * manager, and every later call reuses it. Each call re-initializes the dialog with the current
 * focused line and the area's tree before opening it.
 */
package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.dialogs.CreateMultipleElementsDialog;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import javafx.scene.control.TreeTablePosition;

public class OpenCreateMultipleElementsDialogJob extends Job
{
	public static final WindowDependentCommandType  COMMAND
					= new WindowDependentCommandType (
						OpenCreateMultipleElementsDialogJob.class,
						ModelTreeTableArea.class,
						null
						);

	/**
	 * Static, so every instance of this job shares the dialog. It stays null until the first
	 * execute.
	 */
	private static CreateMultipleElementsDialog dialog; // The dialog is managed by{@link WindowsManager#registerWindow}.

	@Override
	public synchronized void execute( JobContext ctx )
	{
		WindowsManager windowsMgr = WindowsManager.getDefault();
		if ( dialog == null )
		{
			dialog = new CreateMultipleElementsDialog ();
			windowsMgr.registerWindow( dialog );
		}

		FixableTreeTableView<LineElement> table = ((ModelTreeTableArea) COMMAND.getArea(ctx)).getTable();
		TreeTablePosition<LineElement,?> focus = table.getFocusModel().getFocusedCell();
		TreeLine line = (TreeLine) (focus != null ? focus.getTreeItem() : null);

		TreeStructure tree = ((ModelTreeTableArea) COMMAND.getArea(ctx)).getTree();

		// The dialog opens only when a cell is focused and initialize accepts that line and tree.
		// Otherwise nothing is shown, even though the dialog was already registered.
		if ( line != null && dialog.initialize( line, tree ) )
		{
			windowsMgr.openWindow( dialog );
		}
	}
}
