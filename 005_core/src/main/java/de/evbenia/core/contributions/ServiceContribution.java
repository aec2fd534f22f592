/*
 * Pairs a contributed service's type with the module that declares it.
 */
package de.evbenia.core.contributions;

public class ServiceContribution {

	public String type;
	public String moduleName;
}
