package de.evbenia.forms.entities;

/**
 * Container class for rule-based descriptors.
 */
public abstract class RuledDescription extends WidgetDescription {

	/**
	 * Rule path; the class is abstract, so only subclasses are instantiated.
	 */
	public String path;

}
