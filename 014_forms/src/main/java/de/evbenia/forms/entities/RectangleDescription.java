package de.evbenia.forms.entities;

/**
 * Container class for rectangle descriptors.
 */
public class RectangleDescription extends WidgetDescription {

	public String topColor;
	public String bottomColor;

	public boolean horizontal;

	/**
	 * Both flags default to false; the two colors start as null.
	 */
	public boolean lockedAspectRatio;

}
