/*
 * Job that asks the filter edit dialog, found from the anchor node, to add a new filter section.
 */
package de.evbenia.tableview.ui.filter.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ObserverCommandType;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.tableview.ui.filter.control.ViewFilterController;
import de.evbenia.tableview.ui.filter.view.FilterEditDialog;

public class NewFilterSectionJob extends Job
{
	
	/**
	 * The element is the DynamicJobContext's prim, cast to a ViewFilterController. Enablement is
	 * that controller's hasRemainingTypes value.
	 */
	public static final CommandType COMMAND = new ObserverCommandType(NewFilterSectionJob.class,
			ctx -> ((DynamicJobContext)ctx).prim, null, prim -> ((ViewFilterController)prim).hasRemainingTypes);
	
	@Override
	public void execute (JobContext ctx)
	{
		// Nothing is added if the dialog already has a pending section or has no controller; see
		// addNewFilterSection.
		FilterEditDialog view = (FilterEditDialog)PropertyUtil.findPropertyValue(ctx.anchor, IPresenter.class);
		view.addNewFilterSection();
	}
}
