/*
 * Handles a license requirement. With a LicenseContext whose primary element is a LicenseManager
 * it opens the license dialog command; without a manager it records a NO_LICENSEMANAGER exception
 * in the context for the caller to read.
 */
package de.evbenia.startup.persistence.jobs;

import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.license.LicenseErrors;
import de.evbenia.core.license.LicenseException;
import de.evbenia.license.LicenseManager;

public class RequireLicenseJob extends Job {
	public static class LicenseContext extends JobContext {
		public LicenseException ex;

		public LicenseContext(final LicenseManager mgr) {
			super(mgr);
		}
	}

	public final static CommandType COMMAND = new CommandType(RequireLicenseJob.class);

	@Override
	public synchronized void execute(final JobContext ctx) {
		if (ctx instanceof LicenseContext) {
			final LicenseContext licenseCtx = (LicenseContext) ctx;
			final LicenseManager mgr = (LicenseManager) licenseCtx.getPrimaryElement();
			if (mgr == null) {
				licenseCtx.ex = new LicenseException(LicenseErrors.NO_LICENSEMANAGER);
			} else {
				final CommandType cmd = CommandManager.getDefault().getCommandFor("openLicenseDialog");
				// If no command is registered under that key, nothing happens and ex stays null.
				if (cmd != null) {
					cmd.execute(null);
				}
			}
		}
	}
}
