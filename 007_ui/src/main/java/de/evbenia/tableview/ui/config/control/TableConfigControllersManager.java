/*
 * Wires the table-view configuration UI into the workbench when the application initializes: it
 * fills the explorer pane with the views manager, registers a tree-table view opener and a command
 * handler, and registers itself as a rule initializer on the global validation context. It keeps
 * one TableConfigController per TableDescription, created lazily and initialized against that same
 * validation context. initializeRuleManagers ensures a controller exists for every description the
 * table views manager holds. initialize must run before any controller is created, because
 * creation reads varMgr.
 */
package de.evbenia.tableview.ui.config.control;

import de.evbenia.core.commands.CommandDistributor;
import de.evbenia.core.ui.jobs.OpenContentViewJob;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.ExplorerArea;
import de.evbenia.model.metamodel.process.IRuleInitializer;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.tableview.ui.explorer.control.ExplorerViewController;
import de.evbenia.tableview.ui.handlers.OpenViewConfigHandler;
import de.evbenia.tableview.ui.view.jobs.OpenTreeTableJob;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;
import de.evbenia.workbench.ui.view.ApplicationMainWindow;

import java.util.HashMap;
import java.util.Map;

public class TableConfigControllersManager implements IApplicationComponent, IRuleInitializer {

	private TableDescriptionManager mgr;
	private VariablesManager varMgr;
	/**
	 * Controller cache keyed by description; nothing in this class ever removes an entry, and
	 * dispose leaves it untouched.
	 */
	private Map<TableDescription, TableConfigController> controllers = new HashMap<TableDescription, TableConfigController>();
	/**
	 * Controllers of the views of other kinds (e.g. forms) opened from the view explorer.
	 */
	public final ExplorerViewController controller = new ExplorerViewController();

	@Override
	public String getId() {
		return this.getClass().getSimpleName();
	}

	@Override
	public double getPriorityLevel() {
		return 11.0;
	}

	@Override
	public void initialize(Environment env) {
		// The cast requires the default main window to be an ApplicationMainWindow, otherwise a
		// ClassCastException stops initialization.
		ExplorerArea explorer = ((ApplicationMainWindow)WindowsManager.getDefault().mainWindow).getExplorerPane();
		explorer.setContent((ViewDescriptionsManager) env.getComponent("ViewsManager"));
		mgr = (TableDescriptionManager) env.getComponent("TableViewsManager");
		varMgr = (VariablesManager) env.getComponent("VariablesManager");
		varMgr.globalContext.validationCtx.registerRuleInitializer(this);
		
		OpenContentViewJob.registerViewOpener(new OpenTreeTableJob());
		CommandDistributor.addHandler(new OpenViewConfigHandler(this));
	}

	@Override
	public void start() {
		//Do nothing.
	}

	@Override
	public void dispose() {
		//Do nothing.
	}
	
	public TableConfigController getOrCreateController(TableDescription desc){
		// A null lookup means no controller yet for this description.
		TableConfigController controller = controllers.get(desc);
		if(controller == null)
		{
			// The controller is stored before its initialize runs, so it stays cached even if
			// initialize throws.
			controllers.put(desc, controller = new TableConfigController(desc));
			controller.initialize(varMgr.globalContext.validationCtx);
		}
		return controller;
	}
	
	//IRuleInitializer
	@Override
	public void initializeRuleManagers(){
		// Descriptions that already have a controller are skipped, and the rest go through the
		// same lazy creation path as getOrCreateController.
		for(TableDescription desc : mgr.getAllViewDescriptions().values()){
			TableConfigController controller = controllers.get(desc);
			if(controller == null)
			{
				controller = getOrCreateController(desc);
			}
		}
	}
}
