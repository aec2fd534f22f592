package de.evbenia.views.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;

/**
 * This {@link Job} encapsulates the process of creating the initial View 
 * and making it available in the View Explorer. 
 */
public class CreateInitialViewJob extends Job {

	public static final CommandType COMMAND = new CommandType(CreateInitialViewJob.class);
	
	@Override
	public synchronized void execute(JobContext ctx) {
		
		Environment env = StartUpManager.getDefault().getEnv();

		if (env != null) {
			// The manager is looked up by component name on every run, and the cast expects
			// "TableViewsManager" to be registered as a TableDescriptionManager.
			TableDescriptionManager mgr = (TableDescriptionManager) env.getComponent("TableViewsManager");
			TableDescription desc = mgr.createInitialView(env);	
			// A null context is accepted: the view is still created but is not handed back as
			// primary element.
			if(ctx!=null)
				ctx.setPrimaryElement(desc);
		}
	}
}
