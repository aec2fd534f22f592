package de.evbenia.views.forms.old.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a grid.
 */
public class GridDescription extends WidgetDescription {
	
	/**
	 * Collection of grid columns.
	 */
	public List<GridColumnDescription> columns = new ArrayList<GridColumnDescription>();
	
	/**
	 * Collection of grid lines.
	 */
	public List<GridLineDescription> lines = new ArrayList<GridLineDescription>();

	
	/**
	 * Flag saying, wether the grid is a dynamic one ("add entry" line in last line) or not.
	 */
	public boolean dynamic = true;

	
}
