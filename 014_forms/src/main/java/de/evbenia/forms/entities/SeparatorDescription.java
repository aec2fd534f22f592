package de.evbenia.forms.entities;

/**
 * Container class for separator descriptors.
 */
public class SeparatorDescription extends WidgetDescription {

	public int width;
	public int length;
	/**
	 * Defaults to false; color starts as null.
	 */
	public boolean horizontal;

	public String color;

}
