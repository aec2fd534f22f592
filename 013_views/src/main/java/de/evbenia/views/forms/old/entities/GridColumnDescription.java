package de.evbenia.views.forms.old.entities;

/**
 * Header column description of a grid.
 */
public class GridColumnDescription {

	/**
	 * Column width.
	 */
	public int width;
	
	/**
	 * Flag showing, if column is realy fixed in width (because cells have been
	 * added, that can hinder the width to be transformed).
	 */
	public boolean locked;
	
}
