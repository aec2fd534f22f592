package de.evbenia.core.ui.figures;

import de.evbenia.core.graphics.Insets;
import de.evbenia.core.graphics.PositionConstants;

/**
 * Placement of a figure in a {@link FigureGrid}, kept in the figure's
 * {@link Figure#layoutData}.
 */
public class GridData {

	/** Horizontal alignment in the cell: {@link PositionConstants#LEFT}, CENTER or RIGHT */
	public int hAlign = PositionConstants.CENTER;
	/** Vertical alignment in the cell: {@link PositionConstants#TOP}, MIDDLE or BOTTOM */
	public int vAlign = PositionConstants.MIDDLE;
	/** Space between the cell's border and the figure */
	public Insets margins = new Insets();
	/** Number of columns the cell covers */
	public int hSpan = 1;
	/** Number of lines the cell covers */
	public int vSpan = 1;
	/** Whether the column takes a part of the spare width */
	public boolean hgrab;
	/** Whether the line takes a part of the spare height */
	public boolean vgrab;
	/** Part of the spare width taken by a grabbing column, relative to the other grabbing ones */
	public double hShare = 1;
	/** Part of the spare height taken by a grabbing line, relative to the other grabbing ones */
	public double vShare = 1;
	/** Width of a column that does not grab */
	public int minimumWidth;
	/** Height of a line that does not grab */
	public int minimumHeight;
	/** Whether the figure can break its content into lines to fit a narrower width */
	public boolean canWrap;
}
