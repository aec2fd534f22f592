package de.evbenia.forms.ui.config.facades;

import de.evbenia.core.graphics.Point;
import de.evbenia.views.forms.old.entities.GridColumnDescription;
import de.evbenia.views.forms.old.entities.GridDescription;
import de.evbenia.views.forms.old.entities.GridLineDescription;
import de.evbenia.views.forms.old.entities.WidgetDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Representation of a grid widget. It is made up of grid
 * lines and the columns per line. Important to note is that invisible columns
 * and lines are still available.
 * This notion is used to be able to undo removals.
 * 
 * 
 * 
 */
public class GridFacade extends WidgetFacade {

	/** Initial number of columns used when creating a new grid */
	private static final int INITIAL_NUM_OF_COLUMNS = 3;
	/** Initial number of grid lines (each with 3 cells) */
	private static final int INITIAL_NUM_OF_LINES = 2;

	/**All columns of this grid */
	private List<GridColumnFacade> columns = new ArrayList<GridColumnFacade>();
	/**All lines of this grid */
	private List<GridLineFacade> lines = new ArrayList<GridLineFacade>();

	/**
	 * When true, adding or removing a column or line grows or shrinks the grid bounds. When false,
	 * the remaining headers share the unchanged size.
	 */
	public boolean dynamic = true;

	/**
	 * Constructor for a new facade. Rows and columns are initiated in case of a
	 * new description.
	 * 
	 * @param section
	 *            The model describing section.
	 * @param desc
	 *            The widget description for this widget. null in case of new
	 *            entries.
	 */
	public GridFacade(SectionFacade section, WidgetDescription desc) {
		// A null description means a new grid: 3 columns with share 1/3 each and 2 lines with
		// share 1/2 each.
		super(section, desc);
		if (desc == null) {
			initialize(INITIAL_NUM_OF_COLUMNS, INITIAL_NUM_OF_LINES);
		}
	}

    // ----------------------------------------------------------------------------------------------------
    //	getter
    // ----------------------------------------------------------------------------------------------------

    /**
     * Returns the list of columns shown in the grid, that means only
     * those that are not hidden.
     *
     * @return The visible columns
     */
    public List<GridColumnFacade> getVisibleColumns() {
        // A new list is built on each call. Its indices skip hidden columns, so they must not be
        // used on columns directly.
        List<GridColumnFacade> visible = new ArrayList<GridColumnFacade>();
        for (GridColumnFacade column : columns) {
            if (!column.hidden) visible.add(column);
        }
        return visible;
    }

    /**
     * Returns the number of currently visible columns.
     * @return current amount of column in the grid.
     */
    public int getColumnCount() {
        int count = 0;
        for (GridColumnFacade column : columns) {
            if (!column.hidden) count++;
        }
        return count;
    }

    /**
     * Returns a list of the currently visible lines, that means
     * those that are not hidden.
     * @return All visible lines.
     */
    public List<GridLineFacade> getVisibleLines() {
        List<GridLineFacade> visible = new ArrayList<GridLineFacade>();
        for (GridLineFacade line : lines) {
            if (!line.hidden) visible.add(line);
        }
        return visible;
    }
    /**
     * Can be used to determine all widgets that are captured in
     * this grid.
     * @return The ids of all widgets which are captured in this grid.
     */
    public Set<Integer> getCapturedWidgets() {
        Set<Integer> captured = new HashSet<Integer>();
        // Hidden lines and cells are skipped, so widgets in removed parts are not counted.
        // widgetId 0 marks an empty cell.
        for (GridLineFacade line : getVisibleLines()) {
            for (GridCellFacade cell : line.getVisibleCells()) {
                if (cell.widgetId != 0) captured.add(cell.widgetId);
            }
        }
        return captured;
    }

    // ----------------------------------------------------------------------------------------------------
	// initialization
	// ----------------------------------------------------------------------------------------------------
	/**
	 * Initializes a new default 3x2 form. This method is only called
	 * if this facade is newly created.
	 * 
	 * @param numColumns the initial number of columns.
	 * @param numLines the initial number of lines.
	 */
	private void initialize(int numColumns,int numLines) {
		columns = new ArrayList<GridColumnFacade>();
		double share = 1 / (double) numColumns;
		for (int i=0;i<numColumns;i++) {
			GridColumnFacade column = new GridColumnFacade(this, null);
			column.share = share;
			columns.add(column);
		}

		share = 1 / (double) numLines;
		for (int i=0;i<numLines;i++) {
			GridLineFacade line = new GridLineFacade(this, null);
			line.share = share;
			lines.add(line);
			// All columns exist before any line's cells are updated.
			line.updateCells();
		}
	}

	/** (Re-) fills this facades data that is taken
	 * from the widget description.
	 */
	@Override
	public void refresh() {
		super.refresh();
		GridDescription desc2 = (GridDescription)desc;
		if (desc2 != null) {
			dynamic = desc2.dynamic;
			// columns
			Map<GridColumnDescription, GridColumnFacade> cmap = new HashMap<GridColumnDescription, GridColumnFacade>();
			// A facade is reused when its description is found again, so its state, such as hidden
			// flags, survives a refresh. Facades whose descriptions are gone are dropped.
			for (GridColumnFacade facade : columns) {cmap.put(facade.desc, facade);}
			columns.clear();
			for (GridColumnDescription column : desc2.columns) {
				GridColumnFacade facade = cmap.get(column);
				if (facade == null) {facade = new GridColumnFacade(this,column);}
				columns.add(facade);
				facade.refresh();
			}

			// The descriptions hold pixel widths, and this turns unlocked ones into fractions. For
			// example, widths 100 and 300 become 0.25 and 0.75.
			adaptColumnShares();

			// lines
			Map<GridLineDescription, GridLineFacade> lmap = new HashMap<>();
			for (GridLineFacade facade : lines) {lmap.put(facade.desc,facade);}
			lines.clear();
			for (GridLineDescription line : desc2.lines) {
				GridLineFacade facade = lmap.get(line);
				if (facade == null){
					facade = new GridLineFacade(this,line);
				}
				lines.add(facade);
				facade.refresh();
			}
			adaptLineShares();
		}
	}

	/**
	 * Returns a copy of this facade that does not have a widget description.
	 * This copy is not refreshed.
	 * 
	 * @return The copy of this facade
	 */
	@Override
	public GridFacade getCopy() {
		GridFacade copy = new GridFacade(getController().rootFacade,null);
		copy.dynamic = dynamic;
		copy.columns.clear();
		copy.lines.clear();
		// Only visible columns and lines are copied, so removals cannot be undone on the copy.
		for (GridColumnFacade facade : getVisibleColumns()) {copy.columns.add(facade.getCopy(copy));}
		for (GridLineFacade facade : getVisibleLines()) {copy.lines.add(facade.getCopy(copy,copy.columns));}

		return copy;
	}

	/**
	 *  Updates the description of this grid facade. 
	 *  That is all columns and lines are copied to their description 
	 *  and the all size parameters are taken from the grid facades.
	 */
	@Override
	public void update() {
		super.update();

		GridDescription desc2 = (GridDescription)desc;
		desc2.dynamic = dynamic;

        // width
        desc2.columns.clear();
        // Locked headers hold pixels and are subtracted first; unlocked shares split the rest.
        // Example: width 400 with one locked 100 column and two unlocked at 0.5 gives 100, 150 and
        // 150.
        int total = bounds.width;
        for (GridColumnFacade facade : getVisibleColumns()) {
            // update() runs first so that each description exists before it is added.
            facade.update();
            desc2.columns.add(facade.desc);
            if (facade.locked) total -= facade.share;
        }
        for (GridColumnFacade facade : getVisibleColumns()) {
            if (facade.locked) {
                facade.desc.width = (int) Math.round(facade.share);
            } else {
                facade.desc.width = (int) Math.round(facade.share * total);
            }
        }

        // height
        desc2.lines.clear();
        total = bounds.height;
        for (GridLineFacade facade : getVisibleLines()) {
            facade.update();
            desc2.lines.add(facade.desc);
            if (facade.locked) total -= facade.share;
        }
        for (GridLineFacade facade : getVisibleLines()) {
            if (facade.locked) {
                facade.desc.height = (int) Math.round(facade.share);
            } else {
                facade.desc.height = (int) Math.round(facade.share * total);
            }
        }

	}

    // ----------------------------------------------------------------------------------------------------
	// helper and event indication methods
	// ----------------------------------------------------------------------------------------------------
	@Override
	protected WidgetDescription getNewDescription() {
		return new GridDescription();
	}

	private void adaptColumnShares() {
		// re-adapt share
		int total = 0;
		for (GridColumnFacade column : columns) if (!column.locked) total += column.share;
		for (GridColumnFacade column : columns) if (!column.locked) column.share /= total;
	}

	private void adaptLineShares() {
		// re-adapt share
		int total = 0;
		for (GridLineFacade line : lines) if (!line.locked) total += line.share;
		for (GridLineFacade line : lines) if (!line.locked) line.share /= total;
	}

	/**
	 * Adds a new column relative to the column of the given cell.
	 * The shares of the visible columns are normalized afterwards.
	 * @param current the currently selected cell.
	 * @param offset Offset relative to the current cells column, where the new grid-cell
	 * should be inserted.
	 */
	public void addColumn(GridCellFacade current,int offset) {
		int index = getVisibleColumns().indexOf(current.getColumn()) + offset;

		List<GridColumnFacade> columns2 = getVisibleColumns();
		GridColumnFacade newColumn = new GridColumnFacade(this, null);
		// The new column gets 1/n of the n visible columns. With three equal columns, normalizing
		// afterwards leaves all four at 0.25.
		newColumn.share = 1 / (double) columns2.size();

		// The visible index is mapped to an index in columns, so hidden columns keep their place.
		// An index past the end appends.
		if (index < columns2.size()) {
			GridColumnFacade vColumn = columns2.get(index);
			index = columns.indexOf(vColumn);
		} else {
			index = columns.indexOf(columns2.get(columns2.size() - 1)) + 1;
		}

		if (index >= columns.size()) {
			columns.add(newColumn);
		} else {
			columns.add(index,newColumn);
		}

		// Example: width 300 and share 1/3 give 100 pixels.
		int add = (int)Math.round(bounds.width * newColumn.share);
		if (dynamic) {
			bounds.width += add;
		}
		normalizeShares(getVisibleColumns());

		// Every line needs a cell for the new column before getCell() below.
		for (GridLineFacade line : lines) line.updateCells();

		// indicate GUI to react on the new column
		current.line.getCell(newColumn).requestSelection = true;
		getController().columnAdded(newColumn, add);
	}

	/**
	 * Removes the column currently selected. The width is adapted and recalculated.
	 * 
	 * @param current The currently selected grid cell, whose column should be removed
	 */
	public void removeColumn(GridCellFacade current) {
		GridColumnFacade column = current.getColumn();

		// The pixel width is taken before hiding and is passed to the controller.
		int add = (int)Math.round(column.locked ? column.share : bounds.width * column.share);
		if (dynamic) bounds.width -= add;

		// The column is hidden, not deleted, so undoCreation() can restore it.
		column.hidden = true;
		double cum = normalizeShares(getVisibleColumns());
		// An unlocked hidden share is scaled like the others. Example: shares 0.5, 0.25 and 0.25 with the
		// first hidden give cum 0.5, so the others become 0.5 each and the hidden one 1.0.
		// Normalizing all three on restore gives 0.5, 0.25 and 0.25 again.
		if (!column.locked) column.share /= cum;
		for (GridLineFacade line : lines) line.updateCells();

		getController().columnRemoved(column, add);
	}

	/**
	 * Indicates a column width change so a command can be issued
	 * within the controller.
	 * @param shares The new share of all columns
	 * @param bnds Possible new bounds - will only change if a resize
	 */
	public void columnWidthChanged(double[] shares,Point bnds) {
		double[] oldShares = getColumnShares();
		// The Point holds (x, width), not a location.
		Point oldBnds = new Point(bounds.x,bounds.width);
		setColumnShares(shares,bnds);

		getController().gridColumnWidthChanged(this, oldShares, oldBnds);
	}

	/** @return An array of column shares of all visible columns 
	 */
	public double[] getColumnShares() {
		List<GridColumnFacade> columns2 = getVisibleColumns();
		double[] shares = new double[columns2.size()];
		int i=0;
		for (GridColumnFacade column : columns2) shares[i++] = column.share;
		return shares;
	}

	/**
	 * Sets the new shares. Positions are also updated if not null.
	 * 
	 * @param shares All new values
	 * @param bnds New position in x and width, or null if the position was unchanged.
	 */
	public void setColumnShares(double[] shares,Point bnds) {
		List<GridColumnFacade> columns2 = getVisibleColumns();
		int i=0;
		// shares must have one entry per visible column, in the same order.
		for (GridColumnFacade column : columns2) {column.share = shares[i++];}
		if (bnds != null){
			bounds.x = bnds.x;
			// bnds.y carries the width.
			bounds.width = bnds.y;
		}
	}

	/**
	 * Switches the column locked status and fires the respective semantic 
	 * command within the controller.
	 * 
	 * @param facade The facade that is locked.
	 * @param oldShares An array of all current shares for undo and the manager entries
	 * @param newShares An array of all new shares
	 */
	public void switchColumnLock(GridColumnFacade facade,double[] oldShares,double[] newShares) {
		setColumnShares(newShares,null);
		getController().gridColumnLockSwitched(facade, oldShares);
	}

	/**
	 * Adds a new line to this grid. The position is calculated relative to the 
	 * current position, the share for height is equally distributed.
	 * @param current The current cell, that should be used to split
	 * @param offset The offset relative to the line of the current cell
	 */
	public void addLine(GridCellFacade current,int offset) {
		int index = getVisibleLines().indexOf(current.line) + offset;

		List<GridLineFacade> lines2 = getVisibleLines();
		GridLineFacade newLine = new GridLineFacade(this, null);
		newLine.share = 1 / (double) lines2.size();

		if (index < lines2.size()) {
			GridLineFacade vLine = lines2.get(index);
			index = lines.indexOf(vLine);
		} else {
			index = lines.indexOf(lines2.get(lines2.size() - 1)) + 1;
		}

		newLine.updateCells();
		if (index > lines.size()) {
			lines.add(newLine);
		} else {
			lines.add(index,newLine);
		}

		int add = (int)Math.round(bounds.height * newLine.share);
		if (dynamic) bounds.height += add;
		normalizeShares(getVisibleLines());

		newLine.getCell(current.getColumn()).requestSelection = true;
		getController().lineAdded(newLine, add);
	}

	public void removeLine(GridCellFacade current) {
		GridLineFacade line = current.line;

		int add = (int)Math.round(line.locked ? line.share : bounds.height * line.share);
		if (dynamic) bounds.height -= add;

		line.hidden = true;
		double cum = normalizeShares(getVisibleLines());
		if (!line.locked) line.share /= cum;
		line.updateCells();

		current.requestSelection = true;

		getController().lineRemoved(line,add);
	}

	/**
	 * Indicates a line height change so a command can be issued
	 * within the controller.
	 * @param shares The new shares
	 * @param bnds Possible new bounds - will only change in case of a resize
	 */
	public void lineHeightChanged(double[] shares,Point bnds) {
		double[] oldShares = getLineShares();
		// The Point holds (y, height).
		Point oldBnds = new Point(bounds.y,bounds.height);
		setLineShares(shares,bnds);

		getController().gridLineHeightChanged(this, oldShares, oldBnds);
	}

	/** @return An array of row shares of all visible rows 
	 */
	public double[] getLineShares() {
		List<GridLineFacade> lines2 = getVisibleLines();
		double[] shares = new double[lines2.size()];
		int i=0;
		for (GridLineFacade line : lines2) shares[i++] = line.share;
		return shares;
	}

	/**
	 * Sets the new shares. Positions are also updated if not null.
	 * 
	 * @param shares All new values
	 * @param bnds New position in y and height, or null if the position was unchanged.
	 */
	public void setLineShares(double[] shares,Point bnds) {
		List<GridLineFacade> lines2 = getVisibleLines();
		int i=0;
		for (GridLineFacade line : lines2) {line.share = shares[i++];}
		
		if (bnds != null){
			// bnds.x carries y and bnds.y the height.
			bounds.y = bnds.x;
			bounds.height = bnds.y;
		}
	}

	/**
	 * Switches the row locked status and fires the respective semantic 
	 * command within the controller.
	 * 
	 * @param facade The facade that is locked.
	 * @param oldShares An array of all current shares for undo and the manager entries
	 * @param newShares An array of all new shares
	 */
	public void switchLineLock(GridLineFacade facade,double[] oldShares,double[] newShares) {
		setLineShares(newShares,null);
		getController().gridLineLockSwitched(facade, oldShares);
	}	

	/**
	 * This method normalizes shares so the sum of all non locked shares equals 1.
	 * 
	 * @param list A non empty list of column, or row facades.
	 * @return The cumulated (non-locked) share before normalizing
	 */
	public double normalizeShares(List<? extends GridHeaderFacade> list) {
		// Locked shares are pixels and are left alone. If every header is locked, this returns 0
		// and nothing is divided.
		double cummulatedShares = 0;
		for (GridHeaderFacade f : list) if (!f.locked) cummulatedShares += f.share;
		for (GridHeaderFacade f : list) if (!f.locked) f.share /= cummulatedShares;
		return cummulatedShares;
	}

	/**
     * This method realizes the span action. That is it collects and merges the
     * currently selected grid cells in one single cell and clears up all remaining
     * selected cells.
     * Captured widgets in all merged cells are lost in the process.
     *
     * @param selected The currently selected grid cells.
     */
	public void span(Set<GridCellFacade> selected) {
		List<GridColumnFacade> columns2 = getVisibleColumns();
		List<GridLineFacade> lines2 = getVisibleLines();
		// Bounding box of the selection including existing spans; selected must not be empty.
		// Example: cell (1,0) with hSpan 2 and cell (0,1) give columns 0..2 and lines 0..1, a 3x2
		// span.
		int columnStart = Integer.MAX_VALUE;
		int columnEnd = 0;
		int lineStart = Integer.MAX_VALUE;
		int lineEnd = 0;
		// collect start and end
		for (GridCellFacade cell : selected) {
			int index = columns2.indexOf(cell.getColumn());
			columnStart = Math.min(columnStart,index);
			columnEnd = Math.max(columnEnd, index+cell.hSpan-1);
			index = lines2.indexOf(cell.line);
			lineStart = Math.min(lineStart,index);
			lineEnd = Math.max(lineEnd,index+cell.vSpan-1);
		}

		// set start cell to size
		GridCellFacade first = lines2.get(lineStart).getCell(columns2.get(columnStart));
		first.requestSelection = true;
		first.setSpan(columnEnd-columnStart+1, lineEnd-lineStart+1);

		// clear selected cells
		for (int y=lineStart;y<=lineEnd;y++) {
			GridLineFacade line = lines2.get(y);
			for (int x=columnStart;x<=columnEnd;x++) {
				GridCellFacade cell =  line.getCell(columns2.get(x));
				if (cell != first) {
					// Widgets in the merged cells are dropped without undock notices.
					cell.widgetId = 0;
					cell.clearSpan();
				}
			}
		}
		commitTransaction();
		fireModified();
	}

	public void clearSpan(GridCellFacade cell) {
		List<GridColumnFacade> columns2 = getVisibleColumns();
		List<GridLineFacade> lines2 = getVisibleLines();
		int lIndex = lines2.indexOf(cell.line);
		int cIndex = columns2.indexOf(cell.getColumn());
		// Every cell the span covered is marked for selection before the span is cleared.
		for (int y=0;y<cell.vSpan;y++) {
			GridLineFacade line = lines2.get(lIndex+y);
			for (int x=0;x<cell.hSpan;x++) {
				GridCellFacade cell2 =  line.getCell(columns2.get(cIndex+x));
				cell2.requestSelection = true;
			}
		}
		cell.clearSpan();
		fireModified();
	}
}
