package de.evbenia.core.contributions;

/**
 * Pairs an id with a class name. ContributionManager.getWindowId matches type against
 * Class.getName(), so it must be the fully qualified name.
 */
public class ClassContribution {

	/** the id of this contribution */
	public String id;

	/** referencing a java class */
	public String type;
}
