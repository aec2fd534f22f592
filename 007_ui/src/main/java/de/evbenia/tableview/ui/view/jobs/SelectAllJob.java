/*
 * Selects everything in the active model tree table area's table through its selection model.
 * sameThread is true, so unlike the navigation jobs it stays on the calling thread.
 */
package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

public class SelectAllJob extends Job
{
	public SelectAllJob() {
		sameThread = true;
	}

	public static final WindowDependentCommandType  COMMAND
					= new WindowDependentCommandType (
						SelectAllJob.class,
						ModelTreeTableArea.class,
						null
						);

	@Override
	public void execute( JobContext ctx )
	{
		ModelTreeTableArea area = (ModelTreeTableArea) COMMAND.getArea(ctx);
		FixableTreeTableView<LineElement> view = area.getTable();
		view.getSelectionModel().selectAll();
	}
}
