package de.evbenia.views.forms.old.entities;

/**
 * A widget displaying the content of an image.
 */
public class ImageDescription extends WidgetDescription {

	/**
	 * Name of the picture. 
	 */
	public String fName;

}
