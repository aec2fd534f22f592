/*
 * Shows or hides the table-configuration curtain of a ModelTreeTableArea and tells the area's
 * TableConfigController. The static hook on COMMAND moves the binding of a toggleable context's
 * toggle state from the old area to the new one when the area changes.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

/** Curtain of chassis view */

public class OpenTableConfigCurtainJob extends Job {
	public static final WindowDependentCommandType COMMAND = new WindowDependentCommandType(OpenTableConfigCurtainJob.class, ModelTreeTableArea.class, null);
	static { COMMAND.furthermore = (ctxObj,oldArea,newArea) -> {
		JobContext ctx = ctxObj;
		if (ctx.isToggleable) {
			if (oldArea instanceof ModelTreeTableArea)
				((ModelTreeTableArea)oldArea).bindConfigToggle(ctx.toggled,false);
			if (newArea instanceof ModelTreeTableArea)
				((ModelTreeTableArea)newArea).bindConfigToggle(ctx.toggled,true);
		}
	}; }
	
	public OpenTableConfigCurtainJob() {
		sameThread = false;
	}

	public void execute(JobContext ctx) {
		ModelTreeTableArea area = (ModelTreeTableArea) COMMAND.getArea(ctx);
		// The curtain is shown when the context is not yet toggled and hidden when it is. The same
		// flag goes to the controller.
		boolean show = !ctx.isToggled();
		area.showCurtain(show);			
		
		TableConfigController controller = area.getTree().config;
		controller.toggleConfigFromCurtain(show);
	}
	
}
