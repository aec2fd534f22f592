/*
 * Opens the dialog for editing the current view's variables. One window per controller is kept in
 * WindowsManager under a key taken from the controller and created and registered on first use. It
 * is opened at the context's anchor only while it is not visible.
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
import de.evbenia.tableview.ui.config.view.ViewVariablesDialog;

/** Edit variables of the current view */
public class OpenViewVariablesDialogJob extends Job {
	
	public static final CommandType COMMAND = new WindowDependentCommandType(OpenViewVariablesDialogJob.class, ModelTreeTableArea.class, null);
	
	/**
	 * Synchronized, so concurrent calls on one instance cannot register a second dialog for the
	 * same key.
	 */
	public synchronized void execute(JobContext ctx) {
		TableConfigController controller = ConfigViewJobSupport.getController(ctx);
		// If the context yields no controller, the job does nothing.
		if (controller!=null) {
			WindowKey key = ViewVariablesDialog.getKeyFor(controller);
			WindowsManager windowsMgr = WindowsManager.getDefault();
			ViewVariablesDialog dialog = (ViewVariablesDialog) windowsMgr.getWindow(key);
			if (dialog==null) {
				dialog = new ViewVariablesDialog(controller);
				windowsMgr.registerWindow(dialog);
			}
			if (!dialog.isVisible())
				WindowsManager.getDefault().openWindow(dialog,ctx.anchor);
		}
	}

}
