package de.evbenia.views.forms.old.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Line description for a grid.
 */
public class GridLineDescription {

	/**
	 * Line height.
	 */
	public int height;
	
	/**
	 * Data path.
	 */
	public String path;
	
	/**
	 * Flag showing, if line is realy fixed in height (because cells have been
	 * added, that can hinder the height to be transformed).
	 */
	public boolean locked;
	
	/**
	 * Cell adjustments.
	 */
	public List<GridCellDescription> cells = new ArrayList<GridCellDescription>();

	
}
