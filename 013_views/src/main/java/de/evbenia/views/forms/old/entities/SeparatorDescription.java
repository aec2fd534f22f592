package de.evbenia.views.forms.old.entities;

/**
 * Description for a separator (a drag bar, that can change the sizes of sub items).
 */
public class SeparatorDescription extends WidgetDescription {

	/**
	 * Width of the separator.
	 */
	public int width;
	
	/**
	 * Length of the separator.
	 */
	public int length;
	
	/**
	 * Horizontal or vertical folding?
	 */
	public boolean horizontal;
	
	/**
	 * Optional color in hex-format (starting with #).
	 */
	public String color;

}
