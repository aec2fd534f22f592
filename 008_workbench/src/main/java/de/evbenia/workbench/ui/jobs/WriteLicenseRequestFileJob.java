/*
 * Writes a license request file to the File given as primary element, using the entry provider's
 * element as order key. The command is enabled only while licenseReadyToGo is true. execute sets
 * that flag false and shows a status message, then starts a background thread that asks the
 * license manager to write the request and reports the outcome through the logger. The message is
 * cleared afterwards, or at once when no File was given.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ConditionalCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.Logger;
import de.evbenia.license.LicenseManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.workbench.I18NKeys;

import java.io.File;
import java.util.Objects;

/**
 * Job to write a license request file.
 *
 */
public class WriteLicenseRequestFileJob extends Job {

	public WriteLicenseRequestFileJob() {
		super();
		
		sameThread = false;
	}
	
	public static final CommandType COMMAND = new ConditionalCommandType(WriteLicenseRequestFileJob.class, AccessControlObservables.licenseReadyToGo);
	
	@Override
	public synchronized void execute(JobContext ctx) {		
		AccessControlObservables.licenseMsg.set(I18NKeys.licenseWriteRequestFile);
		AccessControlObservables.licenseReadyToGo.set(false);
		
		// A null element becomes an empty order key.
		String orderKey = Objects.toString(ctx.getElementFromEntryProvider(), ""); // access element of the entry provider
		Object prim = ctx.getPrimaryElement();

		if(prim instanceof File) {
			File file = (File) prim;
			LicenseManager mgr = StartUpManager.getDefault().lm;
			if(mgr != null) {
				ExecutionEngine.runInNewThread(() -> { 
					try {
						mgr.writeLicenseRequestFile(file, orderKey);
						Logger.showMessage(I18NKeys.licenseSendLicenseRequestFile);
					} catch(Exception e) {
						Logger.showError(this, new I18NContributedKey("LicenseErrors.WRITE_REQUEST.Msg"), e);
					}
					// Cleared after success and failure alike.
					AccessControlObservables.licenseMsg.set(null);
				});
			}
		} else
			AccessControlObservables.licenseMsg.set(null);
	}
}
