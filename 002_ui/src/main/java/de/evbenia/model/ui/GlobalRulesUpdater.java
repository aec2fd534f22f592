package de.evbenia.model.ui;

import de.evbenia.startup.environment.Environment;

// No-op implementation: constructor and method intentionally do nothing.
public class GlobalRulesUpdater 
{ 	
	/**
	 * Creating this object or calling its method changes no state, so call order does not matter.
	 */
	public GlobalRulesUpdater(Environment env) { }
	
	public void initializeAllGlobalRules() { }
}
