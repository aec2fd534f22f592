/*
 * Job that saves the filter being edited by a ViewFilterController. Its constructor sets
 * sameThread to false.
 */
package de.evbenia.tableview.ui.filter.jobs;

import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ObserverCommandType;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.tableview.ui.filter.control.ViewFilterController;

public class SaveFilterJob extends Job
{
	
	public SaveFilterJob ()
	{
		sameThread = false;
	}
	
	public static final CommandType COMMAND = new ObserverCommandType(SaveFilterJob.class,
			ctx -> ((DynamicJobContext)ctx).prim ,null, prim ->
			{
				try
				{
					ViewFilterController ctrl = (ViewFilterController)prim;
							
					// Enablement is built from three conditions: the controller has a facade, that
					// facade's name is not empty, and the controller is dirty.
					MappingBooleanBinding enabled = (new MappingBooleanBinding(SaveFilterJob.class, "enabled", true));
					enabled.add(ctrl.facade.isNotNull());
					enabled.add(ctrl.getFacade().name.isNotEmpty());
					enabled.add(ctrl.dirty);
					
					return enabled;
				}
				catch (NullPointerException e)
				{
					return null;
				}
				
			});
	
	@Override
	public void execute (JobContext ctx)
	{
		Object ref = ctx.getPrimaryElement();
		((ViewFilterController)ref).saveFilter();
	}
}
