/*
 * Opens the navigation path dashboard dialog by handing both context setup and execution to
 * OpenDialogJob's command, after setting the dashboard's window id as the context params.
 * Enablement depends on the presenter stored on the anchor node. A NavRuleField with noEditing
 * disables the job, and the field facade's enablement is added as a condition. Any other presenter
 * makes the job enabled only while the startup environment is non-null.
 */
package de.evbenia.model.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.ui.jobs.OpenDialogJob;
import de.evbenia.model.ui.rule.view.NavRuleField;
import de.evbenia.model.ui.rule.view.NavigationPathDashboard;
import de.evbenia.startup.StartUpManager;

import javafx.beans.binding.BooleanExpression;
import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * Open a {@link NavigationPathDashboard} dialog window.
 */
public class OpenNavigationPathDashboardJob extends Job {

	/**
	 * The singleton used for registration.
	 */
	public static final CommandType COMMAND = new CommandType(OpenNavigationPathDashboardJob.class){
		@Override
		public void initializeContext(final JobContext ctx){
			ctx.params = ContributionManager.getDefault().getWindowId(NavigationPathDashboard.class);
			Node node = ctx.anchor;
			// The presenter is looked up under the IPresenter class key; a missing entry is null,
			// fails instanceof and takes the else branch.
			Object presenter = node.getProperties().get(IPresenter.class);
			if(presenter instanceof NavRuleField ){
				NavRuleField<?> field = (NavRuleField<?>) presenter;
				if(field.noEditing)
					ctx.setEnabled(false);
				if(field.facade != null){
					BooleanExpression enablement = field.facade.enablement();
					if(enablement != null)
						ctx.enabled.add(enablement);
				}
			} else
				ctx.enabled.add(StartUpManager.getDefault().environment.isNotNull());
			// Delegation comes last so the params and the added enablement conditions are already
			// in place.
			OpenDialogJob.COMMAND.initializeContext(ctx);
		}
	};

	/* (non-Javadoc)
	 * @see de.evbenia.core.commands.Job#execute(de.evbenia.core.commands.JobContext)
	 */
	@Override
	public synchronized void execute(JobContext ctx){
		Node node = ctx.anchor;
		// Params are set again here, so execution does not depend on initializeContext having run
		// on this same context.
		ctx.params = ContributionManager.getDefault().getWindowId(NavigationPathDashboard.class);
		Object presenter = node.getProperties().get(IPresenter.class);
		if(presenter instanceof NavRuleField ){
			NavRuleField<?> field = (NavRuleField<?>) presenter;
			// A noEditing field opens nothing, even if the context was never disabled.
			if(field.noEditing) return;
		}
		Point2D clickedAt = ctx.getClickedAt();
		if(clickedAt != null)
			ctx.setClickedAt(new Point2D(clickedAt.getX()+25, clickedAt.getY()+25));
		OpenDialogJob.COMMAND.execute(ctx);
	}
}
