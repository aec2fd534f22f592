/*
 * Lets the user pick a file location for a repository through a file-dialog command. The command
 * type's hooks run before the job: initializeContext decides enablement, and prepareContext stores
 * the selected repository in a static field and extends the dialog parameters. execute then
 * applies the chosen file to that stored repository, so it relies on prepareContext having run
 * first.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.jobs.OpenFileDialogJob;
import de.evbenia.persistence.entities.Host;
import de.evbenia.startup.persistence.entities.Repository;

import java.io.File;

public class SetRepositoryLocationJob extends Job {

	public static final CommandType COMMAND = new OpenFileDialogJob.FileCommandType(SetRepositoryLocationJob.class) {

		@Override
		public void initializeContext(JobContext ctx) {
			Object el = ctx.getPrimaryElement();
			boolean enabled = false;
			if(el instanceof Repository) {
				Repository r = (Repository) el;
				// Enabled for a repository without a location; otherwise only when its host is on
				// the LAN, or when it has no host at all.
				if(r.getLocation().isEmpty())
					enabled = true; // is new Repository
				else {
					Host host = r.getHost();
					enabled = host != null ? host.isLAN.get() : true;
				}
			}
			ctx.setEnabled(enabled);
		}
		
		@Override
		public boolean prepareContext(JobContext ctx) {
			SetRepositoryLocationJob.repos = (Repository) ctx.getPrimaryElement();
			// Example: a location "C:/data/repo" appends "|C:/data/repo.jcmr" to the parameters.
			ctx.params += "|"+repos.getLocation()+"."+"jcmr";
			return true;
		}
	};
	
	/**
	 * Shared by the command type and the job instance; holds the repository from the most recent
	 * prepareContext call.
	 */
	private static Repository repos;
	
	@Override
	public synchronized void execute(JobContext ctx) {
		Object file = ctx.getPrimaryElement();
		if(file instanceof File) {
			repos.use(null);
			repos.setLocation(file.toString());
		}
	}
}
