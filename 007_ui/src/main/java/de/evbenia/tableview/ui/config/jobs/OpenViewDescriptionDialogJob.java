/*
 * Opens the dialog for editing the current view's description. The window is looked up in
 * WindowsManager under a key derived from the context's controller. If none is registered, one is
 * created and registered, and it is opened at the context's anchor only if it is not already
 * visible.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;
import de.evbenia.tableview.ui.config.view.ViewDescriptionDialog;

/** Edit details of the current view */
public class OpenViewDescriptionDialogJob extends Job {
	
	public static final CommandType COMMAND = new WindowDependentCommandType(OpenViewDescriptionDialogJob.class, ModelTreeTableArea.class, null);

	/**
	 * Synchronized, so two concurrent calls on the same instance cannot both find no dialog and
	 * register two.
	 */
	public synchronized void execute(JobContext ctx) {
		TableConfigController controller = ConfigViewJobSupport.getController(ctx);
		// Without a controller in the context, nothing is opened.
		if (controller!=null) {
			WindowKey key = ViewDescriptionDialog.getKeyFor(controller);
			WindowsManager windowsMgr = WindowsManager.getDefault();
			ViewDescriptionDialog dialog = (ViewDescriptionDialog) windowsMgr.getWindow(key);
			if (dialog==null) {
				dialog = new ViewDescriptionDialog(controller);
				windowsMgr.registerWindow(dialog);
			}
			// A dialog that is already visible is left as it is and not opened again.
			if (!dialog.isVisible())
				WindowsManager.getDefault().openWindow(dialog,ctx.anchor);
		}
	}

}
