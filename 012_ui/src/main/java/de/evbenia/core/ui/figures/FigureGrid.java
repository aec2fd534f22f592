package de.evbenia.core.ui.figures;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.PositionConstants;
import de.evbenia.core.graphics.Rectangle;

import java.util.ArrayList;
import java.util.List;

/**
 * Figure placing its children in the cells of a grid, line by line, as told by their
 * {@link GridData}. Figures in grabbing columns or lines fill their cells. A cell spanning several columns or lines covers the following cells, which
 * are then skipped.
 */
public class FigureGrid extends Figure implements PositionConstants {

	public int numColumns = 1;
	/** Space between two columns */
	public int horizontalSpacing = 5;
	/** Space between two lines */
	public int verticalSpacing = 5;

	private static final GridData DEFAULT = new GridData();

	@Override
	protected void layout() {
		int cols = Math.max(1, numColumns);
		List<Figure> figures = new ArrayList<>();
		for (Figure child : children)
			if (child.visible)
				figures.add(child);
		// Cell of each figure: column and line
		int[][] cells = new int[figures.size()][2];
		List<boolean[]> taken = new ArrayList<>();
		int row = 0, col = 0;
		for (int i = 0; i < figures.size(); i++) {
			GridData data = data(figures.get(i));
			while (true) {
				while (taken.size() <= row)
					taken.add(new boolean[cols]);
				if (!taken.get(row)[col])
					break;
				if (++col == cols) {
					col = 0;
					row++;
				}
			}
			cells[i][0] = col;
			cells[i][1] = row;
			for (int y = row; y < row + Math.max(1, data.vSpan); y++) {
				while (taken.size() <= y)
					taken.add(new boolean[cols]);
				for (int x = col; x < Math.min(cols, col + Math.max(1, data.hSpan)); x++)
					taken.get(y)[x] = true;
			}
		}
		int rows = taken.size();
		Rectangle area = getClientArea();
		int[] widths = sizes(figures, cells, cols, true, area.width - (cols - 1) * horizontalSpacing);
		int[] heights = sizes(figures, cells, rows, false, area.height - (rows - 1) * verticalSpacing);
		for (int i = 0; i < figures.size(); i++) {
			Figure f = figures.get(i);
			GridData data = data(f);
			int x = area.x, y = area.y;
			for (int c = 0; c < cells[i][0]; c++)
				x += widths[c] + horizontalSpacing;
			for (int r = 0; r < cells[i][1]; r++)
				y += heights[r] + verticalSpacing;
			int w = -horizontalSpacing, h = -verticalSpacing;
			for (int c = cells[i][0]; c < Math.min(cols, cells[i][0] + Math.max(1, data.hSpan)); c++)
				w += widths[c] + horizontalSpacing;
			for (int r = cells[i][1]; r < Math.min(rows, cells[i][1] + Math.max(1, data.vSpan)); r++)
				h += heights[r] + verticalSpacing;
			Rectangle cell = new Rectangle(x, y, w, h).shrink(data.margins);
			// A grabbing figure fills its cell, any other keeps its preferred size.
			Dimension pref = f.getPreferredSize(data.canWrap ? cell.width : -1, -1);
			int fw = data.hgrab ? cell.width : Math.min(pref.width, cell.width);
			int fh = data.vgrab ? cell.height : Math.min(pref.height, cell.height);
			int fx = cell.x, fy = cell.y;
			if ((data.hAlign & CENTER) != 0)
				fx += (cell.width - fw) / 2;
			else if ((data.hAlign & RIGHT) != 0)
				fx += cell.width - fw;
			if ((data.vAlign & MIDDLE) != 0)
				fy += (cell.height - fh) / 2;
			else if ((data.vAlign & BOTTOM) != 0)
				fy += cell.height - fh;
			f.setBounds(fx, fy, fw, fh);
		}
	}

	/**
	 * Sizes of the columns or lines: those with a figure that does not grab take its minimum size,
	 * the others share the rest by their shares.
	 */
	private int[] sizes(List<Figure> figures, int[][] cells, int count, boolean columns, int available) {
		int[] sizes = new int[count];
		boolean[] fixed = new boolean[count];
		double[] shares = new double[count];
		for (int i = 0; i < figures.size(); i++) {
			GridData data = data(figures.get(i));
			int index = cells[i][columns ? 0 : 1];
			if ((columns ? data.hSpan : data.vSpan) > 1)
				continue;
			if (columns ? !data.hgrab : !data.vgrab) {
				fixed[index] = true;
				sizes[index] = Math.max(sizes[index], columns ? data.minimumWidth : data.minimumHeight);
			} else {
				shares[index] = Math.max(shares[index], columns ? data.hShare : data.vShare);
			}
		}
		double totalShare = 0;
		int rest = available;
		for (int i = 0; i < count; i++) {
			if (fixed[i])
				rest -= sizes[i];
			else
				totalShare += shares[i] > 0 ? shares[i] : 1;
		}
		for (int i = 0; i < count; i++)
			if (!fixed[i])
				sizes[i] = totalShare > 0 ? (int) (Math.max(0, rest) * (shares[i] > 0 ? shares[i] : 1) / totalShare) : 0;
		return sizes;
	}

	private static GridData data(Figure f) {
		return f.layoutData != null ? f.layoutData : DEFAULT;
	}
}
