package de.evbenia.forms.ui.jobs;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.commands.CommandDistributor;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ExistenceCommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.forms.ui.handlers.OpenReportViewHandler;
import de.evbenia.startup.StartUpManager;
import de.evbenia.tableview.ui.handlers.OpenViewConfigHandler;
import de.evbenia.views.entities.Section;
import de.evbenia.views.jobs.NewViewElementJob;

/**
 * Creates a new report in the view explorer: behind the selected view, at the top of the selected
 * section or, without a selection, at the end of the last section, and opens it in the designer.
 * Undo and redo are those of {@link NewViewElementJob}.
 */
public class NewReportJob extends NewViewElementJob {

	public static final CommandType COMMAND = new ExistenceCommandType(NewReportJob.class, () -> StartUpManager.getDefault().environment, true);

	@Override
	public void execute(JobContext ctx) {
		// As for the other views, only registered users create reports.
		if(done==null && AccessControlObservables.isRegisteredUser()) {
			FormDescriptionsManager mgr = (FormDescriptionsManager) StartUpManager.getDefault().getEnv().getComponent("FormsManager");
			Object ref = ctx.getPrimaryElement();
			element = ref instanceof Section ? mgr.newFormDescription(((Section)ref).getOrigName())
					: mgr.newFormDescription(ref instanceof IViewDescription ? (IViewDescription)ref : null);
			registerUndo(ctx);
			element.setNewlyCreated(true);
			done = true;
			ActivityContext openCtx = new ActivityContext(element);
			CommandDistributor.handleCommand(OpenReportViewHandler.COMMAND, openCtx, true);
			CommandDistributor.handleCommand(OpenViewConfigHandler.COMMAND, openCtx, true);
		}
	}
}
