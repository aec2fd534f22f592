package de.evbenia.tableview.ui.view.control;

import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;

/**
 * Element type for table based evaluations associated with a column heading.
 * This element is holding cells, each of them related to exactly one column.
 *
 */
public class LineElement implements IDataWrapper<EvaluationResultSegment> {

	/** Contains state for parent line as far as available. */
	public LineElement parent;
	
	/** Evaluation context. */
	public EvaluationContext ctx;
	
	/** Provides access to underlying UI configuration facades. */
	public LineFacade facade;
	
	
	/** Stores all cells of this line, each related to an assigned column. */
	private Map<HeadlineFacade, CellElement> cells = new HashMap<>();
	
	/** Contains changes for cells. */
	private Set<HeadlineFacade> columnsToRefresh;
	
	/** Constructor. */
	public LineElement(LineElement parent, EvaluationResultSegment element, LineFacade facade) {
		this.parent = parent;
		// Without a segment ctx stays null and getData returns null.
		if (element != null) {
			this.ctx = element.lineContext;
		}
		this.facade = facade;
	}
	
	/**
	 * Returns the result segment of this line.
	 * @return a segment.
	 */
	public EvaluationResultSegment getData() {
		return ctx != null ? ctx.element : null;
	}
	
	/**
	 * Returns the result segment of this line. Alternative call for {@link LineElement#getData()}. 
	 * @return a segment.
	 */
	public EvaluationResultSegment getElement() {
		return getData();
	}
	
	/**
	 * Returns true if the elements type matches the expected type, otherwise false.
	 * @param type
	 * @return <code>true</code> or <code>false</code>
	 */
	public boolean isOfType(Object type) {
		// The type definition is compared by identity; any other object gives false.
		if (type instanceof TypeDefinition && getTd() == (TypeDefinition) type) {
			return true;
		}
		return false;
	}
	
	/** @return the type definition the data of this line belongs to. */
	public TypeDefinition getTd() {
		return facade.getResultingType();
	}
	
	/** @return true if this line has cells. */
	public boolean hasCells() {
		return !cells.isEmpty();
	}
	
	/** @return the columns belonging to this line which have to be refreshed. */
	public Set<HeadlineFacade> getColumnToRefresh() {
		return columnsToRefresh;
	}
	
	/** @return the cell of this line in relationship to the passed column. If no such cell exists null is returned. */
	public CellElement getCell(HeadlineFacade column) {
		return cells.get(column);
	}
	
	/** @return the column of this line which contains the passed cell. If no such cell exists null is returned. */
	public HeadlineFacade getColumn(CellElement cell) {
		// Reverse lookup by identity over all cells of the line.
		return CollectionsUtil.search(cells.entrySet(), entry -> entry.getValue() == cell ? entry.getKey() : null);
	}

	/** 
	 * Creates a cell for this element out of its definition within the element itself and line facades.
	 * No cell will be created (or an already defined one is returned) if no such cell could be made out of facades. 
	 * @return the new cell.
	 */
	public CellElement createCell(HeadlineFacade headline) {
		// Returns an existing cell unchanged. When the controller has no column for this type and
		// headline, null is returned and nothing is stored, so a later call tries again.
		CellElement cell = getCell(headline);
		if (cell == null) {
			ColumnFacade column = facade.controller.getColumn(getTd(), headline);
			if (column != null) {
				cell = new CellElement(this, column);
				cells.put(headline, cell);
			}
		}
		return cell;
	}
	
	/** 
	 * Removes a cell out of this element.
	 * @param column a reference to the cells column.
	 */
	public void removeCell(HeadlineFacade column) {
		cells.remove(column);
	}
	
	/**
	 * Invalidates the contents of all cells.
	 */
	public void invalidateCells() {
		for (CellElement cell : cells.values()) {
			cell.invalidate();
		}
	}
	
	/**
	 * Used after changing the columns order.
	 * Modifies layout of all defined cells compared to the old column sequence.
	 * @param all all columns in their new order.
	 * @param changed all columns in their related old order!
	 */
	public void exchangeColumnSequence(List<HeadlineFacade> all, List<ColumnFacade> changed) {
		Map<ColumnFacade, CellElement> cellsByColumn = new HashMap<ColumnFacade, CellElement>();
		CollectionsUtil.loopOnce(cells.values(), e -> cellsByColumn.put(e.column, e));
		Map<HeadlineFacade, CellElement> newCells = new HashMap<HeadlineFacade, CellElement>();
		// The cell whose column is at old position i moves to the headline at new position i.
		// Example: all [H1, H2], changed [C2, C1] puts the C2 cell under H1. Cells whose column is
		// not listed are dropped; surplus entries of the longer list are ignored.
		for (int i = 0; i < all.size() && i < changed.size(); i++) {
			CellElement cell = cellsByColumn.get(changed.get(i));
			if (cell != null) {
				cell.invalidate();
				newCells.put(all.get(i), cell);
			}
		}
		this.cells = newCells;
	}
	
	/**
	 * Adds a listener to the underlying facade object.
	 * @param listener
	 */
	public void addFacadeListener(InvalidationListener listener) {
		facade.bgColor.addListener(listener);
	}
	
	/**
	 * Removes a listener from the underlying facade object.
	 * @param listener
	 */
	public void removeFacadeListener(InvalidationListener listener) {
		facade.bgColor.removeListener(listener);
	}
	
	/**
	 * Sets the columns of this line which have to be refreshed.
	 * @param columns
	 * @return true if this line has columns to be refreshed
	 */
	public boolean registerColumnsToRefresh(Set<HeadlineFacade> columns) {
		if (columnsToRefresh == null) {
			// The first set is held itself, not copied, and later calls add to it.
			columnsToRefresh = columns;
			if (columns != null && !columns.isEmpty()) {
				return true;
			}
			return false;
		}
		// Once a set is held, columns must not be null.
		columnsToRefresh.addAll(columns);
		return !columnsToRefresh.isEmpty();
	}
	
	/**
	 * Sets the column of this line which has to be refreshed.
	 * @param column
	 */
	public void registerColumnToRefresh(HeadlineFacade column) {
		if (columnsToRefresh == null) {
			columnsToRefresh = new HashSet<HeadlineFacade>();
		}
		columnsToRefresh.add(column);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Lines are equal when both have no context, or both contexts have no segment, or their
		// segments are equal; hashCode is 0 for the first two cases.
		if (obj instanceof LineElement) {
			LineElement o = ((LineElement) obj);
			if (ctx == null) {
				if (o.ctx == null) {
					return true;
				}
				return false;
			}
			if (o.ctx != null && o.ctx.element == null) { 
				if (ctx.element == null) {
					return true;
				}
				return false;
			}
			if (ctx.element != null) {
				if (o.ctx != null && o.ctx.element.equals(ctx.element)) {
					return true;
				}
				return false;
			} else {
				return false;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return ctx != null && ctx.element != null ? ctx.element.hashCode() : 0;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("LineElement: ").append(ctx != null && ctx.element != null ? ctx.element.toString() : "null").toString();
	}
}
