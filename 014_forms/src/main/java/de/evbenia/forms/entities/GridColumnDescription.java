package de.evbenia.forms.entities;

/**
 * Container class for grid column descriptors.
 */
public class GridColumnDescription {

	/**
	 * Plain data holder; both fields are read and written directly.
	 */
	public int width;
	public boolean locked;

}
