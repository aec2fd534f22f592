/*
 * Opens the table-configuration dialog through OpenDialogJob. When the context is not toggled, it
 * first tells the area's controller that the configuration is being opened from the dialog.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.ui.jobs.OpenDialogJob;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.view.TableConfigDialog;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

/** open dialog for table configuration */
public class OpenTableConfigDialogJob extends OpenDialogJob {
	public static final WindowDependentCommandType COMMAND = new WindowDependentCommandType(OpenTableConfigDialogJob.class, ModelTreeTableArea.class, null);
	
	@Override
	public void execute(JobContext ctx) {
		// Only an untoggled context counts as opening, so the controller is not notified
		// otherwise.
		if (!ctx.isToggled()) {
			ModelTreeTableArea area = (ModelTreeTableArea) COMMAND.getArea(ctx);
			TableConfigController controller = area.getTree().config;
			controller.openedConfigFromDialog();
		}
		String windowId = ContributionManager.getDefault().getWindowId(TableConfigDialog.class);
		// super.execute receives the TableConfigDialog's window id through ctx.params.
		ctx.params = windowId;
		super.execute(ctx);
	}

}
