package de.evbenia.forms.entities;

/**
 * Descriptor class for image elements (=references to external bitmap files).
 */
public class ImageDescription extends WidgetDescription {

	/**
	 * File name of the referenced bitmap; null until set.
	 */
	public String fName;

}
