/*
 * Opens a table view for a table description. As a view opener it reports the description type and
 * command it serves, resolves the table configuration controller for a description, and builds a
 * parametric filter collector over a view evaluation context as the parameter handler. execute
 * then builds the tree structure and the view on a new thread. It uses the controller from the
 * context and the parameter handler carried by the opener context. The command stays disabled from
 * the start of execute until that thread ends, whether or not it throws.
 */
package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.explorer.IParameterHandler;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.ui.jobs.OpenContentViewJob;
import de.evbenia.core.ui.tabbedviews.process.CommonConfigController;
import de.evbenia.core.ui.tabbedviews.process.IViewOpener;
import de.evbenia.core.ui.tabbedviews.process.ViewWindowsManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.process.ParametricFilterCollector;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.control.TableConfigControllersManager;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.view.ModelTreeTableView;
import de.evbenia.views.table.entities.TableDescription;

public class OpenTreeTableJob extends Job implements IViewOpener
{
	public static final CommandType COMMAND
	= new CommandType (
					OpenTreeTableJob.class
			 );

	@Override
	public void execute( JobContext ctx )
	{
		// Disabled before the thread starts, so the command cannot be triggered again while the
		// view is built.
		ctx.setEnabled( false );

		ExecutionEngine.runInNewThread( ()-> {
			try {
				// The primary element must be a TableConfigController and the context must be an
				// OpenerContext, otherwise the casts below throw inside the thread.
				TableConfigController viewController = (TableConfigController) ctx.getPrimaryElement();
				viewController.refreshProtectionState();

				TreeStructure tree = new TreeStructure( viewController );
				ModelTreeTableView view = new ModelTreeTableView();
				// The view is added to the view windows manager first. Only then is the tree
				// initialized with the parameter handler and handed to the view.
				ViewWindowsManager.getDefault().addView( view );
				tree.initialize( ((OpenContentViewJob.OpenerContext)ctx).parameterHandler );
				view.initialize( tree );
			} finally {
				// Re-enabling in finally keeps the command usable after any of the steps above
				// fails.
				ctx.setEnabled( true );
			}
		});
	}

	@Override
	public Class<? extends IViewDescription> getDescriptionType()
	{
		return TableDescription.class;
	}

	@Override
	public CommandType getCommandType()
	{
		return COMMAND;
	}

	@Override
	public TableConfigController getOrCreateController(IViewDescription desc)
	{
		// The controllers manager is looked up in the startup environment under its simple class
		// name, and the description must be a TableDescription.
		Environment env = StartUpManager.getDefault().getEnv();
		TableConfigControllersManager comp = (TableConfigControllersManager)
						env.getComponent( TableConfigControllersManager.class.getSimpleName());
		return comp.getOrCreateController((TableDescription) desc);
	}

	@Override
	public IParameterHandler getParameterHandler( CommonConfigController<? extends IViewDescription> controller)
	{
		ParametricFilterCollector parameterHandler = new ParametricFilterCollector((TableConfigController) controller);
		Environment env = StartUpManager.getDefault().getEnv();
		EvaluationContext globalCtx = ((VariablesManager) env.getComponent(VariablesManager.class.getSimpleName())).globalContext;
		// The view context layers the controller's own context over the global context from the
		// variables manager. The collector is initialized with it before it is returned.
		EvaluationContext viewCtx = new EvaluationContext(globalCtx, ((TableConfigController) controller).ctx);
		parameterHandler.initialize( viewCtx );
		return parameterHandler;
	}
	
}
