package de.evbenia.forms.entities;

/**
 * Container class for descriptors of external (not rule-based) label widgets.
 */
public class LabelDescription extends WidgetDescription {

	public String text;

	public int height;

	public int style;

	/**
	 * Colors default to empty strings, while text starts as null.
	 */
	public String textColor = "";
	public String bgColor = "";

	public int hAlignment;
	public int vAlignment;

}
