/*
 * Moves a model tree table's displayed root one level up by calling setNextUpRootLine on the
 * active area's tree. Because sameThread is false, it runs off the calling thread.
 */
package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

public class GoBackJob extends Job
{
	public GoBackJob() {
		sameThread = false;
	}

	public static final WindowDependentCommandType  COMMAND
					= new WindowDependentCommandType (
						GoBackJob.class,
						ModelTreeTableArea.class,
						unit -> ((ModelTreeTableArea) unit).getTree().rootLevel.not()
						);

	@Override
	public void execute( JobContext ctx )
	{
		ModelTreeTableArea area = (ModelTreeTableArea) COMMAND.getArea(ctx);
		TreeStructure t = area.getTree();
		t.setNextUpRootLine();
	}
}
