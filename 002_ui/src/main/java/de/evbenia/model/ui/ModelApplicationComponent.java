/*
 * Plugs the data model user interface into the startup environment. initialize stores the
 * Environment, start fetches the VariablesManager and registers this object as a rule initializer,
 * and later calls build the variables and meta model editor controllers on first use and cache
 * them. initialize must run before start, and start before initializeRuleManagers or
 * getGlobalVariablesController, because both read varMgr.
 */
package de.evbenia.model.ui;

import de.evbenia.model.metamodel.process.IRuleInitializer;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ui.metamodel.control.MMEditorController;
import de.evbenia.model.ui.variables.control.VariablesController;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;

/****************************************************************************************
 * The entry point of the data model package user interface for the EvbeNiaTM framework.
 *  
 **************************************************************************************** */


public class ModelApplicationComponent implements IApplicationComponent, IRuleInitializer
{
	private Environment env;
	private VariablesManager varMgr;
	private VariablesController varController;
		
	public String getId()
	{
		return this.getClass().getSimpleName();
	}
	
	public double getPriorityLevel()
	{
		return 10.0;
	}

	public void initialize(Environment environment)
	{
		this.env = environment;
	}

	public void start()
	{
//		Load variables
		varMgr = (VariablesManager) env.getComponent("VariablesManager");
		// Registering here is what lets the validation context call back into
		// initializeRuleManagers. If the component registered as VariablesManager has another
		// type, the cast above throws ClassCastException.
		varMgr.globalContext.validationCtx.registerRuleInitializer(this);
	}

	public void dispose()
	{
	}
	
//	Variables Rules helpers
	public VariablesController getGlobalVariablesController()
	{
		if (varController == null)
		{
			varController = new VariablesController(varMgr);
			varController.initialize();
		}
		return varController;
	}

//	RuleSystem initializer
	public void initializeRuleManagers()
	{
		// Builds the global variables controller first, so it exists before the meta model rule
		// managers are set up on the same validation context.
		getGlobalVariablesController();
		MetaModelManager mmMgr = (MetaModelManager) env.getComponent("MetaModelManager");
		mmMgr.initializeRuleManagers(varMgr.globalContext.validationCtx);
	}
	
	
// MetaModel Editor Controller Handling
	private MMEditorController controller = null;
	
	/**
	 * @return true as long as a controller already exists
	 */
	public boolean hasMMEditorController()
	{
		if (controller != null)
			return true;
		
		return false;
	}
	
	public MMEditorController getMMEditorController()
	{
		// The controller is created and refreshed only once, and hasMMEditorController reports
		// false until this first call.
		if (controller == null)
		{
			controller = new MMEditorController();
			controller.refresh();
		}
		return controller;
	}
}
