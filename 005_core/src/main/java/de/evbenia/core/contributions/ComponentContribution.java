/*
 * Carries only the type name of a contributed component.
 */
package de.evbenia.core.contributions;

public class ComponentContribution {

	public String type; // required
}
