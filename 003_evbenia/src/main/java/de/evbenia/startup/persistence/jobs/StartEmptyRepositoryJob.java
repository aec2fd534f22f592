/*
 * Starts an empty repository. Once its environment exists and its RepositoryPersistor reports that
 * data loading is finished, it runs the commands chained after this job.
 */
package de.evbenia.startup.persistence.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ExistenceCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;

public class StartEmptyRepositoryJob extends Job {
	/**
	 * The {@link CommandType} instance to be used.
	 */
	public final static CommandType COMMAND = new ExistenceCommandType(StartEmptyRepositoryJob.class,
			() -> StartUpManager.getDefault().environment, false, true);

	@Override
	public synchronized void execute(final JobContext ctx) {
		// The listener is added before startEmptyRepository is called, so an environment set
		// during that call is not missed.
		StartUpManager.getDefault().environment.addListener(new InvalidationListener() {
			@Override
			public synchronized void invalidated(final Observable observable) {
				final Environment env = ((ObjectProperty<Environment>) observable).getValue();
				if (env != null) {
					// The listener removes itself at the first non-null environment, so the
					// follow-up wiring happens only once.
					observable.removeListener(this);
					final RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
					if (pers != null) {
						// A fresh context with no primary element carries only the chained
						// commands of the original context.
						final JobContext ctx2 = new JobContext(null);
						ctx2.nextCmds = ctx.nextCmds;
						pers.dataLoadingFinished.addListener(finished -> COMMAND.runNextCommand(ctx2));
					}
				}
			}
		});
		StartUpManager.getDefault().startEmptyRepository();
	}
}
