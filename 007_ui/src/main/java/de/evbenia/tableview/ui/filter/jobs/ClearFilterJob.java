/*
 * Job that removes every filter from the active tree table area's tree.
 */
package de.evbenia.tableview.ui.filter.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

public class ClearFilterJob extends Job
{

	/**
	 * Enablement follows the hasFilters value of the window-dependent ModelTreeTableArea's tree.
	 */
	public static final CommandType COMMAND = new WindowDependentCommandType(ClearFilterJob.class, ModelTreeTableArea.class,
			unit -> ((ModelTreeTableArea)unit).getTree().hasFilters);
	
	@Override
	public void execute (JobContext ctx)
	{
		IActivatable unit = GeneralUIObservables.activeArea.get();
		
		// Areas of any other kind are ignored.
		if (unit instanceof ModelTreeTableArea)
			((ModelTreeTableArea)unit).getTree().clearAllFilters();
	}
	
}
