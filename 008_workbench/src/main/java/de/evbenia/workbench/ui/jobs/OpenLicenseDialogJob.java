package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.jobs.OpenDialogJob;
import de.evbenia.workbench.ui.view.LicenseDialog;

/**
 * Opens the license dialog when the license check at start asks for it (run without a context).
 */
public class OpenLicenseDialogJob extends Job {

	public static final CommandType COMMAND = new CommandType(OpenLicenseDialogJob.class);

	@Override
	public void execute(final JobContext ctx) {
		JobContext dialogCtx = new JobContext(null);
		// OpenDialogJob reads the window to open from params, here the window id registered for
		// LicenseDialog.
		dialogCtx.params = ContributionManager.getDefault().getWindowId(LicenseDialog.class);
		// Queued behind the opening of the main window, so that it can own the dialog even when the
		// license check is faster than the start of the FX application.
		FXRunner.runLater(() -> OpenDialogJob.COMMAND.execute(dialogCtx));
	}

}
