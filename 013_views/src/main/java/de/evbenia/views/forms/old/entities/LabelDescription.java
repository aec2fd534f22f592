package de.evbenia.views.forms.old.entities;

/**
 * Description of a simple label.
 */
public class LabelDescription extends WidgetDescription {

	/**
	 * Text of the label.
	 */
	public String text;
	
	/**
	 * Height of the label.
	 */
	public int height;
		
	/**
	 * Style attributes.
	 */
	public int style;
	
	/**
	 * Textcolor of the label.
	 */
	public String textColor = "";

	/**
	 * Background color of the label.
	 */
	public String bgColor = "";
	
	/**
	 * The horizontal alignment of the label.
	 */
	public int hAlignment;

	/**
	 * The vertical alignment of the label.
	 */
	public int vAlignment;
	
}
