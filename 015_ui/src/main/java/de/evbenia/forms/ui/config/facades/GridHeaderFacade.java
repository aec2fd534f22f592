package de.evbenia.forms.ui.config.facades;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.forms.ui.config.control.FormController;

import java.util.List;

/**
 * Implements common behavior of column and grid-line
 * facades, which view position, share and modification
 * status of that specific grid component.
 *
 *
 */
public abstract class GridHeaderFacade {

	/** The corresponding grid facade */
	public GridFacade grid;

	/** The share for each grid header, e.g., column
	 * The share is the relation between the space made by all columns
	 * of one grid and the space acquired by only this column
	 * counting only non-locked ones. */
	public double share;
	/** Indicates if this grid header is locked */
	public boolean locked;

	/**
	 * Indicates whether this header is hidden, that is
	 * removed or its creation undone.
	 */
	public boolean hidden;

	/**
	 * Constructor for an empty header facade.
	 *
	 * @param grid The corresponding grid widget.
	 */
	public GridHeaderFacade(GridFacade grid) {
		this.grid = grid;
	}

	/**
	 * Convenient method to get local access to the
	 * overlaying controller.
	 *
	 * @return The parent controller.
	 */
	public FormController getController() {
		return grid.getController();
	}

	/**
	 * Can be used to undo or redo a creation or removal of this header.
	 * The line or column is marked hidden and hence will be excluded
	 * by nearly all next operations.
	 *
	 * The shares of the visible headers are normalized; if this header
	 * is hidden, its own share is scaled accordingly.
	 *
	 * The change in size is indicated based on the grid property dynamic.
	 *
	 * @param add The number of pixel this header took away.
	 * @param undo If this header becomes hidden.
	 */
	public void undoCreation(int add,boolean undo) {
		hidden = undo;
		boolean isColumn = this instanceof GridColumnFacade;

		// update shares
		List<GridHeaderFacade> list = isColumn ? (List<GridHeaderFacade>)(List<?>)grid.getVisibleColumns() : (List<GridHeaderFacade>)(List<?>)grid.getVisibleLines();
		double cum = grid.normalizeShares(list);
		// This is the same scaling as in removeColumn() and removeLine(), so a restored header
		// gets back its earlier proportion.
		if (hidden && !locked) this.share = this.share / cum;

		// adapt lines - simplest style to adapt everything...
		if (isColumn) for (GridLineFacade line : grid.getVisibleLines()) line.updateCells();
		else ((GridLineFacade)this).updateCells();

		// adapt overall size
		if (grid.dynamic) {
			final Dimension size = grid.getSize();

			// add is subtracted when hiding (undo) and added back when showing again (redo).
			if (isColumn) size.width -= add * (undo ? 1 : -1);
			else size.height -= add * (undo ? 1 : -1);

			grid.resetSize(size);
		}
	}
}
