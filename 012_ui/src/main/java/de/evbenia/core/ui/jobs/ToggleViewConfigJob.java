package de.evbenia.core.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.presentation.IConfigurable;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.core.ui.tabbedviews.view.IViewTabWindow;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;

import javafx.beans.property.ObjectProperty;

/**
 * A job to toggle a section within a view. 
 * <p>
 * For the job this is something that forwards the command to the config opening command of
 * the activatable element on the current tab. 
 *
 */
public class ToggleViewConfigJob extends Job { 
	
	/**
	 * The command depends on the current window and is bound to IConfigurable.
	 */
	public static final WindowDependentCommandType COMMAND = 
		new WindowDependentCommandType(ToggleViewConfigJob.class, IConfigurable.class, null);
	
	
	@SuppressWarnings("rawtypes")
	@Override
	public void execute(JobContext ctx) {
		// The workbench window is found through the anchor's properties. Only tabbed view windows
		// are handled; any other window does nothing.
		WorkbenchWindow window = (WorkbenchWindow) PropertyUtil.findPropertyValue(ctx.getAnchor(), WorkbenchWindow.class);
		if (window instanceof IViewTabWindow) {
			ObjectProperty<IActivatable> area = ((IViewTabWindow) window).getActiveArea();
			if (area != null) {
				// The active area is cast to IConfigurable, and the same context is forwarded to
				// its config opening command.
				CommandType openCommand = ((IConfigurable) area.get()).getConfigOpeningCommand();
				openCommand.execute(ctx);
			}
		}
	}
}
