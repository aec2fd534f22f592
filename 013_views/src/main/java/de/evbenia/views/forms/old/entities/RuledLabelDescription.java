package de.evbenia.views.forms.old.entities;

/**
 * Description of a label, that shows the data found at its data path.
 */
public class RuledLabelDescription extends RuledDescription {
	
	/**
	 * Flag, to determine if (in case of a transitive text wrappen over several lines) several lines in a multiline label
	 * are allowed.
	 */	
	public boolean multiline;
	
	/**
	 * Format for a double. Has no effect on string on text variables.
	 */
	public String format = "";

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
