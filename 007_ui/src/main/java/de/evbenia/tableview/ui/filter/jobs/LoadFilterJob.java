/*
 * Job that loads a saved NamedFilterGroup, passed as the primary element, into the filter edit
 * dialog's controller.
 */
package de.evbenia.tableview.ui.filter.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.tableview.ui.filter.view.FilterEditDialog;

public class LoadFilterJob extends Job
{
	
	public static final CommandType COMMAND = new CommandType(LoadFilterJob.class);
	
	@Override
	public void execute (JobContext ctx)
	{
		Object ref = ctx.getPrimaryElement();
		NamedFilterGroup filterGroup = (NamedFilterGroup)ref;
		
		// The dialog is the IPresenter value that PropertyUtil finds from the anchor node. Any
		// other presenter type makes this cast fail.
		FilterEditDialog view = (FilterEditDialog)PropertyUtil.findPropertyValue(ctx.anchor, IPresenter.class);
		view.getController().loadFilter(filterGroup);
	}
	
}
