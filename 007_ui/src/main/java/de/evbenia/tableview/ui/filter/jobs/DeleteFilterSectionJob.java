/*
 * Job that deletes one filter section from the filter edit dialog; the primary element is that
 * section's ViewTypeFilterFacade.
 */
package de.evbenia.tableview.ui.filter.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.tableview.ui.filter.control.ViewTypeFilterFacade;

import javafx.beans.binding.BooleanBinding;

public class DeleteFilterSectionJob extends Job
{
	
	public static final CommandType COMMAND = new CommandType(DeleteFilterSectionJob.class)
	{
		@Override
		public void initializeContext (JobContext ctx)
		{
			ViewTypeFilterFacade facade = (ViewTypeFilterFacade)ctx.getPrimaryElement();
			// This is true only while the controller's current facade holds two or more type
			// filters. With exactly one section left the command is disabled, so the last section
			// cannot be deleted.
			BooleanBinding enabled = facade.controller.facade.get().typeFilters.sizeProperty().greaterThan(1);
			ctx.enabled.add(enabled);
		}
	};
	
	@Override
	public void execute (JobContext ctx)
	{
		Object ref = ctx.getPrimaryElement();
		((ViewTypeFilterFacade)ref).delete();
	}
}
