package de.evbenia.forms.ui.config.view.control;

import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.forms.ui.config.facades.GridCellFacade;
import de.evbenia.forms.ui.config.facades.GridFacade;
import de.evbenia.forms.ui.config.view.GridCell;
import de.evbenia.forms.ui.config.view.GridDesignerFigure;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper class that encapsulates selection handling for grid cells.
 * It operates on the grid designer figure directly.
 */
public class GridSelectionHandler {

	/** The managed designer widget. */
	private GridDesignerFigure widget;

	
	public GridSelectionHandler(GridDesignerFigure widget) {
		this.widget = widget;
	}


	/**
	 * Determine the currently marked cells.
	 * @return The set of selected children of the underlying grid figure.
	 */
	public Set<GridCell> getSelection() {
		// The result is unordered and is empty when no cell is marked.
		Set<GridCell> selected = new HashSet<>();
		for (Figure f : widget.children)
			if (f instanceof GridCell && ((GridCell)f).marked && !selected.contains(f))
				selected.add((GridCell)f);
		return selected;
	}

	
	/**
	 * Control if a grid cell will be added to a marker set
	 * by selecting it. Without multi selection all other cells
	 * are unmarked first; with ctrl pressed a marked cell is toggled off.
	 * @param cell Get a grid cell for further actions on it.
	 * @param mark The grid cell is already in the selection set.
	 * @param ctrl Multi selection mode activated.
	 * @param rmb Right mouse button used?
	 */
	public void selectCell(GridCell cell, boolean mark, boolean ctrl, boolean rmb) {
		// A plain click clears all marks. A right click clears them only when the cell is
		// unmarked, keeping an existing selection for a context menu. Ctrl keeps the other marks.
		if (ctrl || rmb) { 
			if (rmb && !mark) unmarkAll();
		}
		else unmarkAll();
		// The cell ends up selected unless ctrl was pressed on an already marked cell, which
		// toggles it off.
		cell.setSelected(!ctrl || !mark);
	}

	/**
	 * Select a specific set of cells in the widget.
	 * @param cells A set of grid cells.
	 */
	public void selectCells(Set<GridCell> cells) {
		// Replaces the current selection; an empty set leaves nothing selected.
		unmarkAll();
		for (GridCell cell : cells) 
			cell.setSelected(true);
	}

	
	/**
	 * Select cells in the grid that intersect the dragged rectangle.
	 * @param start Start point.
	 * @param end End point.
	 * @param unselectOthers If set to <tt>true</tt> the selection procedure
	 * will de-select cells out of the rectangle.
	 */
	public void selectCells(Point start, Point end, boolean unselectOthers) {
		Rectangle rect = new Rectangle(start,end);
		Set<GridCell> toSelect = new HashSet<GridCell>();
		for (Figure f : widget.children) {
			if (f instanceof GridCell) { 	
				// Partial overlap is enough to select a cell. Cells outside are deselected only
				// with unselectOthers, otherwise the drag adds to the selection.
				if (f.bounds.intersects(rect))
					toSelect.add((GridCell)f);
				else if (((GridCell)f).marked && unselectOthers)
					((GridCell)f).setSelected(false);
			}
		}
		for (GridCell cell : toSelect) cell.setSelected(true);
	}

	
	/**
	 * Clear selection. Remove highlighting of all selected grid cells. 
	 */
	public void unmarkAll() {
		for (Figure f : widget.children)
			if (f instanceof GridCell)
				((GridCell)f).setSelected(false);
	}

	
	/**
	 * Showing all margins (outer edges) of the given cells.
	 */
	public void showMargins(Set<GridCell> cells) {
		for (GridCell cell : cells) cell.showMargins(true);
	}
	

	/**
	 * Span the selected grid cells into one by means of the underlying grid facade.
	 */
	public void span() {
		Set<GridCell> selected = getSelection();
		// Spanning needs at least two selected cells.
		if (selected.size() <= 1) return; // nothing to merge
		Set<GridCellFacade> facades = new HashSet<>();
		for (GridCell cell : selected)
			facades.add(cell.facade);
		((GridFacade)widget.facade).span(facades);
	}
	
	
	/** 
	 * Split spanned grid cells by clearing their relationship in
	 * the underlying facade.
	 */
	public void undoSpanning(GridCell cell) {
		((GridFacade)widget.facade).clearSpan(cell.facade);
	}
}
