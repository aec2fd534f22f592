/*
 * Installs an offline license file given as the job's primary element. It first posts an install
 * message and clears the ready flag on the shared access-control observables. It then hands the
 * file to the startup manager's license manager on a background thread and reports success or
 * failure through the logger. Finally it clears the message.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.license.LicenseException;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.Logger;
import de.evbenia.license.LicenseManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.workbench.I18NKeys;

import java.io.File;

/**
 * Job to install an offline license file.
 */
public class SetOfflineLicenseFileJob extends Job {

	public static final CommandType COMMAND = new CommandType(SetOfflineLicenseFileJob.class);
	
	@Override
	public synchronized void execute(JobContext ctx) {
		Object prim = ctx.getPrimaryElement();
		if(prim instanceof File) {
			File file = (File) prim;
			
			AccessControlObservables.licenseMsg.set(I18NKeys.licenseInstallLicenseFile);
			AccessControlObservables.licenseReadyToGo.set(false);
			LicenseManager mgr = StartUpManager.getDefault().lm;
			if(mgr != null) {
				// Runs off the calling thread; nothing happens at all when the primary element is
				// not a File or no license manager exists.
				ExecutionEngine.runInNewThread(() -> { 
					try {
						mgr.installOfflineLicense(file);
						Logger.showMessage(I18NKeys.licenseDialogSuccess);
					} catch(Exception e) {
						// A LicenseException supplies its own localized message; any other failure
						// is shown under a generic write error with the exception attached.
						if(e instanceof LicenseException) {
							Logger.showError(this, ((LicenseException) e).getI18nMessage(), null);
						} else {
							Logger.showError(this, new I18NContributedKey("LicenseErrors.WRITE_LOCAL"), e);
						}	
					}
					// Reached after both success and failure, so the install message does not stay
					// visible after either outcome.
					AccessControlObservables.licenseMsg.set(null);
				});
			}
		}
	}
}
