/*
 * Describes a grid widget as its column and line descriptors, with a dynamic flag that starts as
 * true.
 */
package de.evbenia.forms.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class for grid descriptors.
 */
public class GridDescription extends WidgetDescription {

	public List<GridColumnDescription> columns = new ArrayList<GridColumnDescription>();

	public List<GridLineDescription> lines = new ArrayList<GridLineDescription>();

	public boolean dynamic = true;

}
