/*
 * Job that applies the filters of the active tree table area. Its command is enabled only while
 * that area is not in configuration mode. The constructor sets the inherited sameThread flag to
 * false.
 */
package de.evbenia.tableview.ui.filter.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.presentation.IConfigurable;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

public class ApplyFilterJob extends Job
{
	
	public ApplyFilterJob ()
	{
		sameThread = false;
	}

	public static final CommandType COMMAND = new WindowDependentCommandType(ApplyFilterJob.class, ModelTreeTableArea.class,
			unit -> ((IConfigurable)unit).inConfigModeProperty().not()); 
	
	@Override
	public void execute (JobContext ctx)
	{
		IActivatable unit = GeneralUIObservables.activeArea.get();
		
		// If the active area is some other kind of area, or there is none, execute does nothing.
		if (unit instanceof ModelTreeTableArea)
			((ModelTreeTableArea)unit).getTree().filterer.applyFilters();
	}
	
}
