package de.evbenia.views.forms.old.entities;

/**
 * A simple rectangle with a colored background.
 */
public class RectangleDescription extends WidgetDescription {

	/**
	 * Top color (and basic color for single coloring) of the rectangle.
	 */
	public String topColor;
	
	/**
	 * Bottom color, usually the second one.
	 */
	public String bottomColor;
	
	/**
	 * Flag showing if the colors are put horizontally (<code>true</code>) or
	 * vertically (<code>false</code>). Default is vertically.
	 */
	public boolean horizontal;

	/**
	 * Flag saying, wether the aspect ratio is locked.
	 */
	public boolean lockedAspectRatio;
	
}
