package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ExistenceCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.File;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;

/**
 * A Job for selecting a repository from a data file, creating it if the file does not exist.
 * The next command is run once the repository's data has been loaded.
 */
public class NewRepositoryJob extends Job {

	public static final CommandType COMMAND =
			new ExistenceCommandType(NewRepositoryJob.class, () -> StartUpManager.getDefault().environment, false, true);

	@Override
	public synchronized void execute(final JobContext ctx) {
		Object prim = ctx.getPrimaryElement();
		// A file from the file dialog, or a file name or URL named on the command line.
		if (prim instanceof File || prim instanceof String) {
			final File file = new File(prim.toString());
			// This runs on a new thread and does nothing when an environment is already active.
			ExecutionEngine.runInNewThread(() -> {
				if (StartUpManager.getDefault().getEnv() == null) {
					// The listener is registered before selectRepository so that the environment
					// change it triggers is not missed.
					StartUpManager.getDefault().environment.addListener(new InvalidationListener() {

						@Override
						public synchronized void invalidated(
							final Observable observable) {
							Environment env = ((ObjectProperty<Environment>) observable)
									.getValue();
							if (env != null) {
								// The listener removes itself on the first non-null environment,
								// so the setup below happens once.
								observable.removeListener(this);
								RepositoryPersistor pers = (RepositoryPersistor) env
										.getComponent(RepositoryPersistor.class
												.getSimpleName());
								if (pers != null) {
									// The next command runs only after the repository's data
									// loading reports through dataLoadingFinished, not when the
									// environment appears.
									pers.dataLoadingFinished.addListener(finished->{
										COMMAND.runNextCommand(ctx);
									});
								}
							}
						}
					});
					// true is passed for a file that does not exist yet (and for a URL), so the
					// repository is created rather than opened.
					StartUpManager.getDefault().selectRepository(prim.toString(), !file.exists()); 
				}
			});
		}
	}

}
