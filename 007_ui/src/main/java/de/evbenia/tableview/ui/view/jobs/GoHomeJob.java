/*
 * Restores a model tree table's original root lines through the active area's tree. Because
 * sameThread is false, it runs off the calling thread.
 */
package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

public class GoHomeJob extends Job
{
	public GoHomeJob() {
		sameThread = false;
	}

	public static final WindowDependentCommandType  COMMAND
					= new WindowDependentCommandType (
						GoHomeJob.class,
						ModelTreeTableArea.class,
						unit -> ((ModelTreeTableArea) unit).getTree().rootLevel.not()
						);

	@Override
	public void execute( JobContext ctx )
	{
		ModelTreeTableArea area = (ModelTreeTableArea) COMMAND.getArea(ctx);
		TreeStructure t = area.getTree();
		t.setOriginalRootLines();
	}
}
