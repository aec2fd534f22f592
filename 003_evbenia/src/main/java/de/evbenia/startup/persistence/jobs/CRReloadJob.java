/*
 * Reloads the change records on a separate thread, so execute hands off the wait instead of
 * blocking on it, and reports any failure to the user through Logger.showError.
 */
package de.evbenia.startup.persistence.jobs;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ConditionalCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.Logger;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.persistence.changeRecords.ChangeRecordPersistor;

import java.io.IOException;

public class CRReloadJob extends Job {
	/**
	 * The {@link ChangeRecordPersistor} to be used.
	 */
	public static ChangeRecordPersistor cPers;

	/**
	 * The {@link CommandType} to be used to update the global ChangeRecords.
	 */
	public final static CommandType COMMAND = new ConditionalCommandType(CRReloadJob.class,
			AccessControlObservables.hasSession);

	@Override
	public synchronized void execute(final JobContext ctx) {
		// cPers is static and must be assigned before this job runs, since it is read inside the
		// new thread.
		ExecutionEngine.runInNewThread(() -> {
			try {
				cPers.waitForUpdateChangeRecords();
			} catch (final CompositeProblemException severe) {
				Logger.showError(CRReloadJob.this, I18NKeys.crSevereProblem, severe);
			} catch (final IOException temp) {
				Logger.showError(CRReloadJob.this, I18NKeys.crTempProblem, temp);
			} catch (final Exception other) {
				// This catch stays last so the two specific catches win; any other exception is
				// shown with the same severe key as a CompositeProblemException.
				Logger.showError(CRReloadJob.this, I18NKeys.crSevereProblem, other);
			}
		});
	}
}
