package de.evbenia.forms.entities;

/**
 * Container class for descriptors of rule-based labels.
 */
public class RuledLabelDescription extends RuledDescription {

	/**
	 * Defaults to empty string; TextDescription inherits all these fields unchanged.
	 */
	public String format = "";

	public int height;

	public boolean multiline;

	public int style;

	public String textColor = "";
	public String bgColor = "";

	public int hAlignment;
	public int vAlignment;

}
