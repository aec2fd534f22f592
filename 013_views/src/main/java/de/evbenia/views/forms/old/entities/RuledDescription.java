package de.evbenia.views.forms.old.entities;

/**
 * Description of a widget that is bound to a data path.
 */
public abstract class RuledDescription extends WidgetDescription {

	/**
	 * Associated data path.
	 */
	public String path;
	
}
