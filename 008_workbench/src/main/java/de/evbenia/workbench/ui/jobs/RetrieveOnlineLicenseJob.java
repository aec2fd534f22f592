/*
 * Requests a license for an order key on a new thread and reports success or failure to the user.
 * The command is enabled through licenseReadyToGo, which execute sets to false before the request
 * starts, and licenseMsg shows the retrieving message meanwhile.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ConditionalCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.Logger;
import de.evbenia.license.LicenseManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.workbench.I18NKeys;

import java.util.Objects;

/**
 * A Job for retrieving a new license from the remote server.
 */
public class RetrieveOnlineLicenseJob extends Job {

	public static final CommandType COMMAND = new ConditionalCommandType(RetrieveOnlineLicenseJob.class, AccessControlObservables.licenseReadyToGo);

	@Override
	public synchronized void execute(final JobContext ctx) {
		AccessControlObservables.licenseMsg.set(I18NKeys.licenseRetrieving);
		AccessControlObservables.licenseReadyToGo.set(false);
		// The entry provider's element becomes the order key; a null element gives an empty
		// string.
		String orderKey = Objects.toString(ctx.getElementFromEntryProvider(), "");
		LicenseManager mgr = StartUpManager.getDefault().lm;
		// Without a license manager nothing is requested, and the message and flag set above keep
		// their values.
		if (mgr != null) {
			ExecutionEngine.runInNewThread(()->{
				try {
					mgr.requestRemoteLicense(orderKey);
					Logger.showMessage(I18NKeys.licenseDialogSuccess);
				} catch (Exception e) {
					// A failed request shows an error with the exception instead of the success
					// message.
					Logger.showError(this, I18NKeys.licenseDialogCouldNotRetrieve, e);
				}
				// The outcome is shown above; the progress message is cleared after both alike.
				AccessControlObservables.licenseMsg.set(null);

			});
		}
	}

}
