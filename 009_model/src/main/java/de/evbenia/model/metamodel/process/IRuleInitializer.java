package de.evbenia.model.metamodel.process;

/**
 * A component that holds rules and (re)creates its rule managers once the rules have been
 * validated.
 */
public interface IRuleInitializer {

	/**
	 * Creates or refreshes the rule managers of this component.
	 */
	public void initializeRuleManagers();
}
