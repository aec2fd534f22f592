package de.evbenia.forms.ui.jobs;

import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.forms.ui.view.view.ReportView;

/**
 * Switches the report view that is the window's active area between the designer and the display.
 */
public class ToggleReportDesignerJob extends Job {

	public static final WindowDependentCommandType COMMAND = new WindowDependentCommandType(ToggleReportDesignerJob.class, ReportView.class, null);

	@Override
	public void execute(JobContext ctx) {
		ReportView view = (ReportView) COMMAND.getArea(ctx);
		view.showConfig(!view.isInConfigMode(), true);
	}
}
