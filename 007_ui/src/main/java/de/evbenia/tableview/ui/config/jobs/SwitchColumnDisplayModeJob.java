package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.tableview.ui.config.view.TableConfigDialog;

import javafx.beans.binding.BooleanBinding;

/** A job to do switch between single type and virtual hierarchy in the view config dialog */
public class SwitchColumnDisplayModeJob extends Job {
	
	public SwitchColumnDisplayModeJob() {
		sameThread = false;
	}

	public static final CommandType COMMAND = new CommandType(SwitchColumnDisplayModeJob.class) {

		@Override
		public void initializeContext(JobContext ctx) {
			// The dialog is found by looking up the WorkbenchWindow property from the anchor.
			TableConfigDialog view = (TableConfigDialog) PropertyUtil.findPropertyValue(ctx.getAnchor(),WorkbenchWindow.class);
			// Each opening of the menu brings a new context, which starts in the dialog's current mode.
			ctx.setToggled(!view.singleType.get());
			BooleanBinding notToggled = ctx.toggled.not();
			// singleType follows the inverse of the toggle: untoggled shows a single type, toggled
			// shows the virtual hierarchy.
			view.singleType.bind(notToggled);
			ctx.listeners.add(notToggled);
			ctx.setEnabled(true);
		}
		
	};

	public void execute(JobContext ctx) {
		// Execute only flips the toggle. The binding carries the change to the dialog.
		ctx.setToggled(!ctx.isToggled());
	}

}
