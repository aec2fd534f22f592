/*
 * Toggle command that switches one filter section between the condition table and the complex rule
 * field.
 */
package de.evbenia.tableview.ui.filter.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.tableview.ui.filter.control.ViewTypeFilterFacade;

public class SwitchComplexModeJob extends Job
{
	
	public static final CommandType COMMAND = new CommandType(SwitchComplexModeJob.class)
	{
		@Override
		public void initializeContext (JobContext ctx)
		{
			super.initializeContext(ctx);
			Object ref = ctx.getPrimaryElement();
			// The binding runs both ways, so switchToggled in execute flips the facade's
			// complexProp, and outside changes to complexProp update the toggle.
			ctx.toggled.bindBidirectional(((ViewTypeFilterFacade)ref).complexProp);
		}
	};
	
	@Override
	public void execute (JobContext ctx)
	{
		ctx.switchToggled();
	}
	
}
