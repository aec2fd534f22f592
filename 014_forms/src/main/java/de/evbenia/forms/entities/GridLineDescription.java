/*
 * Describes one grid line: its height, lock flag, ordered cells and a path string.
 */
package de.evbenia.forms.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class for grid-line descriptors.
 */
public class GridLineDescription {

	public int height;

	public boolean locked;

	public List<GridCellDescription> cells = new ArrayList<GridCellDescription>();

	public String path;

}
