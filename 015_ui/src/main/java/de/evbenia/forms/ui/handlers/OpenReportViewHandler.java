package de.evbenia.forms.ui.handlers;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.commands.CommandHandler;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.explorer.IViewExplorerEvents;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.tabbedviews.process.ViewWindowsManager;
import de.evbenia.core.ui.tabbedviews.view.IViewArea;
import de.evbenia.startup.environment.Environment;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.forms.ui.config.control.FormController;
import de.evbenia.forms.ui.view.control.FormDataConnector;
import de.evbenia.forms.ui.view.control.TableDescriptionAdapter;
import de.evbenia.forms.ui.view.view.ReportView;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.process.ParametricFilterCollector;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.tableview.ui.explorer.control.ExplorerViewController;
import de.evbenia.core.ui.tabbedviews.process.ParametricViewKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the "open report view" command for a form description. The owner must be an
 * ExplorerViewController, or the constructor's cast throws ClassCastException.
 */
public class OpenReportViewHandler extends CommandHandler {

	public static final CommandType COMMAND = new CommandType("open report view");

	private ExplorerViewController explorerController;
	private final Environment env;

	public OpenReportViewHandler(Object owner, Environment env) {
		super(owner, COMMAND);
		explorerController = (ExplorerViewController) owner;
		this.env = env;
		setEnabled(true);
		hookListeners();
	}

	@Override
	public void execute(ActivityContext ctx) {
		checkInputType(ctx, ReportDescription.class);
		// The command stays disabled while it runs. The finally block re-enables it on every exit,
		// including the early returns.
		setEnabled(false);
		try {
			ViewWindowsManager windowsMgr = ViewWindowsManager.getDefault();

			// check if the form description has been loaded
			ReportDescription formDesc = (ReportDescription) ctx.primaryElement;
			// A description whose state is not 2 is loaded first. If no FormsManager component is
			// registered, no view is opened.
			if (formDesc.state != IViewDescription.LOADED) {
				FormDescriptionsManager mgr = (FormDescriptionsManager) env.getComponent("FormsManager");
				if (mgr == null)
					return;
				mgr.load(formDesc);
			}

			// get the view controller
			TableDescriptionAdapter viewController = (TableDescriptionAdapter) explorerController.getController(formDesc);
			// Reuses the explorer's controller for this description when one exists and its changes
			// were not discarded on closing, otherwise builds a new adapter from the description.
			if (viewController == null || !viewController.formController.doSaveConfigChanges)
				viewController = new TableDescriptionAdapter(new FormController(formDesc));

			// initialize the view with a global context for all user filter settings
			EvaluationContext globalCtx = ((VariablesManager) env.getComponent("VariablesManager")).globalContext;
			// The adapter's initialize only acts while its ctx is null, so a reused controller
			// keeps the context it already has.
			viewController.initialize(globalCtx.validationCtx);
			EvaluationContext viewCtx = new EvaluationContext(globalCtx, viewController.ctx);

			ParametricFilterCollector filterCollector = new ParametricFilterCollector(viewController);
			filterCollector.initialize(viewCtx);
			// When requestFilterValues returns false, no view is opened.
			if (!filterCollector.requestFilterValues())
				return;

			// don't make a previously opened view inaccessible
			// if the user decides an other combination of filter parameters!
			String key = filterCollector.getParametricCategoryString();
			List<IViewArea> openViews = new ArrayList<IViewArea>();
			for (IViewArea area : windowsMgr.getAllViews()) {
				if (area.getViewKey() instanceof ParametricViewKey) {
					if (((ParametricViewKey) area.getViewKey()).matches(formDesc))
						openViews.add(area);
				}
			}
			// With a null key, any open view of this form is activated. With a key, only a view
			// whose parameters equal it is activated; otherwise a new view opens beside the
			// existing ones.
			if (!openViews.isEmpty()) {
				// activate an open view
				if (key != null) {
					for (Iterator iterator = openViews.iterator(); iterator.hasNext();) {
						IViewArea openView = (IViewArea) iterator.next();
						ParametricViewKey openKey = (ParametricViewKey) openView.getViewKey();
						if (openKey.getParameters().equals(key)) {
							windowsMgr.activateView(openKey);
							return;
						}
					}
				} else {
					windowsMgr.activateView(formDesc);
					return;
				}
			}

			// open a new view
			ReportView view = new ReportView();

			// connect the model data to the UI
			FormDataConnector connector = new FormDataConnector(viewController);
			explorerController.addViewController(connector.tdescAdapter);
			// The filter collector is handed on only when a parametric key exists.
			connector.initialize(viewCtx, key != null ? filterCollector : null);
			connector.tdescAdapter.refreshProtectionState();
			view.initialize(connector);

			// open the view
			windowsMgr.addView(view);
		} finally {
			setEnabled(true);
		}
	}

	private void hookListeners() {
		// For GET_OPEN_COMMAND events carrying a ReportDescription, replaces the data with this
		// command, so form descriptions open through this handler.
		Notifier.addListener(new Listener(this, IViewExplorerEvents.GET_OPEN_COMMAND, Listener.SAME_THREAD) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				if (event.data instanceof ReportDescription) {
					event.data = COMMAND;
				}
			}
		});
	}
}
