/*
 * Selects the repository given as the context's primary element through the startup manager.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.entities.Repository;

/**
 * A Job for selecting a repository from recently used repositories.
 */
public class SelectRepositoryJob extends Job {

	public static final CommandType COMMAND = new CommandType(SelectRepositoryJob.class);

	@Override
	public void execute(final JobContext ctx) {
		// A null context or a null element does nothing; an element that is not a Repository fails
		// the cast.
		Repository repository = ctx != null ? (Repository) ctx.getPrimaryElement() : null;
		if (repository != null)
			StartUpManager.getDefault().selectRepository(repository, null, true);
	}
	
}
