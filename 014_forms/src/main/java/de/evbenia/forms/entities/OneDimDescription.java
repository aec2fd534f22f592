package de.evbenia.forms.entities;

/**
 * Container class for one-dimensional (horizontal or vertical) descriptors.
 */
public class OneDimDescription extends WidgetDescription {

	/**
	 * This field hides WidgetDescription.w; setBound writes only this one.
	 */
	public int w;

	public void setBound(int bound) {
		this.w = bound;
	}

}
