package de.evbenia.views.forms.old.entities;

/**
 * A widget with one dimension that is important for interaction (e.g. a gridcell).
 */
public class OneDimDescription extends WidgetDescription {

	/**
	 * Column-width or row-height.
	 */
	public int w;
	
	/**
	 * Set the height or width.
	 * @param bound New bound.
	 */
	public void setBound(int bound) {this.w = bound;}

}
