/*
 * Adapts a TableView to the job-context API by reading the focused cell, the focused row and the
 * selected cells or rows, and by passing focus changes on to registered listeners. Registrations
 * live in static maps keyed by table, so every context on the same TableView shares them. Each
 * caller listener gets one wrapper on the focused-cell property. One focus listener per table
 * replays the primary cell to all registered listeners when the table gains focus. The selection
 * readers can leave out the pending new line of an INewLineList item list.
 */
package de.evbenia.core.ui.controls.table;

import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.bindings.INewLineList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;

/**
 * LineJobContext for a TableView.
 *
 * @param <R> the line type of this context
 */
public class TableJobContext<R> extends CellJobContext<R> {
	public final TableView<R> table;

	/**
	 * Per table, maps each caller listener to the wrapper added to focusedCellProperty. The
	 * wrapper is kept so it can be removed later, and the key set is the live set that the table's
	 * focus listener walks.
	 */
	private static Map<TableView, Map<ChangeListener<Object>, ChangeListener<TablePosition>>>
			listenersByTable = new HashMap<>();
	/**
	 * Holds at most one focus listener per table; having an entry also marks it as already
	 * installed.
	 */
	private static Map<TableView, ChangeListener<Boolean>> focusListeners = new HashMap<>();

	public TableJobContext(TableView<R> table) {
		super(table);
		this.table = table;
	}

	@Override
	public void addFocusListener(ChangeListener<Object> listener) {
		Map<ChangeListener<Object>, ChangeListener<TablePosition>>
				listenerMap = listenersByTable.get(table);
		if (listenerMap == null)
			listenersByTable.put(table, listenerMap = new HashMap<>());

		// The listener gets the current primary cell at once, before the duplicate check, so a
		// repeated registration is notified again but not attached twice. The observable and
		// old-value arguments are always null.
		listener.changed(null, null, getPrimaryCell());

		ChangeListener<TablePosition> listener2 = listenerMap.get(listener);
		if (listener2 != null)
			return;

		// The wrapper ignores the TablePosition it receives and reads the primary cell again, so
		// listeners get a cell value rather than a position.
		listenerMap.put(listener, listener2 = (o, oldValue, newValue)
				-> listener.changed(null, null, getPrimaryCell()));
		table.getFocusModel().focusedCellProperty().addListener(listener2);

		if (!focusListeners.containsKey(table)) {
			// keySet is a live view, so listeners added later for this table are also reached by
			// this single focus listener.
			Set<ChangeListener<Object>> listeners = listenerMap.keySet();
			ChangeListener<Boolean> focusListener = (o, w, focused) -> {
				if (focused) {
					Object prim = getPrimaryCell();
					for (ChangeListener<Object> l: listeners)
						l.changed(null, null, prim);
				}
			};
			table.focusedProperty().addListener(focusListener);
			focusListeners.put(table, focusListener);
		}
	}

	@Override
	public void removeFocusListener(ChangeListener<Object> listener) {
		Map<ChangeListener<Object>, ChangeListener<TablePosition>>
				listenerMap = listenersByTable.get(table);
		if (listenerMap != null) {
			ChangeListener<TablePosition> listener2
					= listenerMap.remove(listener);
			if (listener2 != null)
				table.getFocusModel().focusedCellProperty()
						.removeListener(listener2);
			// Teardown happens only after the last listener for this table is gone; it detaches
			// the focus listener and drops the table's map entry.
			if (listenerMap.isEmpty()) {
				ChangeListener<Boolean> focusListener
						= focusListeners.remove(table);
				if (focusListener != null)
					table.focusedProperty().removeListener(focusListener);
				listenersByTable.remove(table);
			}
		}
	}

	@Override
	public Object getPrimaryCell() {
		TablePosition<R, ?> tfocus = table.getFocusModel().getFocusedCell();
		// A negative column means focus is on a whole row with no column, and null is returned.
		if (tfocus != null && tfocus.getColumn() >= 0) {
			TableColumn<R, ?> visibleLeafColumn = table.getVisibleLeafColumn(tfocus.getColumn());
			ObservableValue<?> cellObservableValue = visibleLeafColumn != null ? visibleLeafColumn.getCellObservableValue(tfocus.getRow()) : null;
			return cellObservableValue != null ? cellObservableValue.getValue() : null;
		} else
			return null;
	}

	@Override
	public R getPrimaryLine() {
		return table.getFocusModel().getFocusedItem();
	}

	@Override
	public Object getPrimaryElement() {
		if (table.getSelectionModel().isCellSelectionEnabled())
			return getPrimaryCell();
		else
			return getPrimaryLine();
	}

	@Override
	public List<R> getItemsList() {
		// Casts the items to FxListWrapper and returns its targetList instead of the observable
		// list the table shows.
		return ((FxListWrapper) table.getItems()).targetList;
	}

	@Override
	public List<Object> getSelectedCells(boolean checkNewElement) {
		return table.getSelectionModel().getSelectedCells()
				.stream().map(pos -> {
					int row = pos.getRow();
					// The pending new line can only be the last row. If checkNewElement is set and
					// that row holds a new element, its cells map to null and the filter drops
					// them.
					if (checkNewElement && row == table.getItems().size()-1) {
						List<R> items = table.getItems();
						if ((items instanceof INewLineList) && ((INewLineList) items).getNewElement() != null)
							return null;
					}
					// resolve cell
					TableColumn<R, ?> column = table.getVisibleLeafColumn(pos.getColumn());
					ObservableValue<?> obs = column != null ? column.getCellObservableValue(row) : null;
					Object element = obs != null ? obs.getValue() : null;
					// Null and String cell values become the row item. For example, a selected
					// cell showing "abc" in row 2 yields items.get(2).
					if (element == null || (element instanceof String))
						element = table.getItems().get(row);
					return element;
				}).filter(e -> e != null).collect(Collectors.toList());
	}

	@Override
	public List<R> getSelectedLines(boolean checkNewElement) {
		// The selected rows are copied into a new list, leaving out null items.
		List<R> list = table.getSelectionModel().getSelectedItems().stream().filter(v -> v != null)
				.collect(Collectors.toList());
		if (checkNewElement) {
			List<R> items = table.getItems();
			if (items instanceof INewLineList) {
				// The pending new element is removed by equals from the copy, not from the
				// selection.
				R nl = (R) ((INewLineList) items).getNewElement();
				if (nl != null)
					list.remove(nl);
			}
		}
		return list;
	}

	@Override
	public List<Object> getElements() {
		boolean cells = table.getSelectionModel().isCellSelectionEnabled();
		Object o = getPrimaryElement();
		// Null or String cell values are replaced by the row item, as in getSelectedCells.
		if (cells && (o == null || (o instanceof String)))
			o = getPrimaryLine();
		List<Object> list;
		// Cells are collected when cell selection is enabled, and lines otherwise.
		if (cells)
			list = getSelectedCells(false);
		else
			list = (List<Object>) getSelectedLines(false);
		// The primary element goes in front only if the selection lacks it; if it is already
		// selected, it keeps its place. When nothing is focused, o is null and null is put in
		// front.
		if (!list.contains(o))
			list.add(0, o);
		return list;
	}
}
