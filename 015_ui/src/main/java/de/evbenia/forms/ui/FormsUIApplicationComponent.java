package de.evbenia.forms.ui;

import de.evbenia.core.commands.CommandDistributor;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.forms.ui.config.control.FormRulesUpdater;
import de.evbenia.forms.ui.explorer.control.ExplorerViewReportActionAdapter;
import de.evbenia.forms.ui.handlers.OpenReportViewHandler;
import de.evbenia.model.metamodel.process.IRuleInitializer;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.tableview.ui.config.control.TableConfigControllersManager;

/**
 * This class is invoked and initialized by the framework and adapts the ui parts, especially
 * the views' rendering.
 *
 */
public class FormsUIApplicationComponent implements IApplicationComponent, IRuleInitializer {
	
	private FormRulesUpdater updater;
	private Environment env;
	private OpenReportViewHandler reportHandler;

	@Override
	public String getId() {
		// Other components are looked up by this simple class name, the same way this class finds
		// the table view component, so renaming the class changes its lookup key.
		return getClass().getSimpleName();
	}

	@Override
	public double getPriorityLevel() {
		return 11.5;
	}

	@Override
	public void initialize(Environment env) {
		this.env=env;
		// The cast fails if the component registered as "FormsManager" is not a
		// FormDescriptionsManager.
		FormDescriptionsManager mgr = (FormDescriptionsManager) env.getComponent("FormsManager");
		new ExplorerViewReportActionAdapter().hookListeners(mgr);
		
		// Export and import of reports: the FormsManager registers its saver and loader at the
		// views manager.
		
		// Register a callback to open a report form view.
		TableConfigControllersManager cmp = (TableConfigControllersManager) env.getComponent(TableConfigControllersManager.class.getSimpleName());
		// The table view component must already be initialized, or its controller may not be ready
		// for the handler.
		reportHandler = new OpenReportViewHandler(cmp.controller,env);
		CommandDistributor.addHandler(reportHandler);
	}

	@Override
	public void start() {
		// Relies on initialize having set env first.
		VariablesManager mgr = (VariablesManager) env.getComponent("VariablesManager");
		mgr.globalContext.validationCtx.registerRuleInitializer(this);
	}
	
	@Override
	public void dispose() {
		CommandDistributor.removeHandler(reportHandler);
	}

	/**
	 * Initializes the rules of all report descriptions, creating the updater on first use.
	 */
	@Override
	public void initializeRuleManagers() {
		// Created lazily and reused, so later calls re-run initialization on the same updater.
		if(updater==null) updater=new FormRulesUpdater(env);
		updater.initializeAllFormDescriptions();
	}
}
