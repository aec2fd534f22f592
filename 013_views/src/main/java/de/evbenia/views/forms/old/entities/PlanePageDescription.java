package de.evbenia.views.forms.old.entities;

/**
 * Description for a simple page without a text.
 */
public class PlanePageDescription extends WidgetDescription {
	
}
