/*
 * Adapts a TreeTableView to the job-context API with the same listener scheme as the table
 * variant: static per-table maps, one wrapper per caller listener on the focused-cell property,
 * and one shared focus listener. Rows are tree items, so line accessors unwrap TreeItem values,
 * and getPrimaryTreeLine and getSelectedTreeLines expose the items themselves. Selected cell
 * values are returned without replacing them by row items.
 */
package de.evbenia.core.ui.controls.table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;

/**
 * LineJobContext for a TreeTableView.
 *
 * @param <R> the line type of this context
 */
public class TreeTableJobContext<R> extends CellJobContext<R> {
	private TreeTableView<R> table;

	/**
	 * Per tree table, maps each caller listener to its focusedCellProperty wrapper. The key set is
	 * the live set that the focus listener iterates.
	 */
	private static Map<TreeTableView, Map<ChangeListener<Object>, ChangeListener<TreeTablePosition>>>
			listenersByTable = new HashMap<>();
	/**
	 * One focus listener per tree table, installed with the first listener and removed with the
	 * last.
	 */
	private static Map<TreeTableView, ChangeListener<Boolean>> focusListeners = new HashMap<>();

	public TreeTableJobContext(TreeTableView<R> table) {
		super(table);
		this.table = table;
	}

	@Override
	public void addFocusListener(ChangeListener<Object> listener) {
		Map<ChangeListener<Object>, ChangeListener<TreeTablePosition>>
				listenerMap = listenersByTable.get(table);
		if (listenerMap == null)
			listenersByTable.put(table, listenerMap = new HashMap<>());

		// Gives the current primary cell at once, even for a repeated registration, which then
		// returns without attaching a second wrapper.
		listener.changed(null, null, getPrimaryCell());

		ChangeListener<TreeTablePosition> listener2 = listenerMap.get(listener);
		if (listener2 != null)
			return;

		// The wrapper drops the position and passes the freshly read primary cell value.
		listenerMap.put(listener, listener2 = (o, oldValue, newValue)
				-> listener.changed(null, null, getPrimaryCell()));
		table.getFocusModel().focusedCellProperty().addListener(listener2);

		if (!focusListeners.containsKey(table)) {
			// A live key-set view, so listeners registered later are also replayed on focus gain.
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
		Map<ChangeListener<Object>, ChangeListener<TreeTablePosition>>
				listenerMap = listenersByTable.get(table);
		if (listenerMap != null) {
			ChangeListener<TreeTablePosition> listener2
					= listenerMap.remove(listener);
			if (listener2 != null)
				table.getFocusModel().focusedCellProperty()
						.removeListener(listener2);
			// When the last listener is removed, the shared focus listener and the table's map
			// entry are removed too.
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
		TreeTablePosition<R, ?> tfocus = table.getFocusModel().getFocusedCell();
		// A column index below zero means a whole row has focus; null is returned.
		if (tfocus != null && tfocus.getColumn() >= 0) {
			TreeTableColumn<R, ?> visibleLeafColumn = table.getVisibleLeafColumn(tfocus.getColumn());
			ObservableValue<?> cellObservableValue = visibleLeafColumn.getCellObservableValue(tfocus.getRow());
			return cellObservableValue != null ? cellObservableValue.getValue() : null;
		} else
			return null;
	}

	public TreeItem<R> getPrimaryTreeLine() {
		TreeTablePosition<R, ?> focus = table.getFocusModel().getFocusedCell();
		// The TreeItem of the focused cell, or null when nothing has focus.
		return focus != null ? focus.getTreeItem() : null;
	}

	@Override
	public R getPrimaryLine() {
		TreeItem<R> line = getPrimaryTreeLine();
		return line != null ? line.getValue() : null;
	}

	@Override
	public Object getPrimaryElement() {
		if (table.getSelectionModel().isCellSelectionEnabled())
			return getPrimaryCell();
		else
			return getPrimaryLine();
	}

	@Override
	public List<Object> getSelectedCells(boolean checkNewElement) {
		// Each selected position is resolved through its visible leaf column. A missing observable
		// value gives a null entry, which stays in the list.
		return table.getSelectionModel().getSelectedCells()
						.stream().map(pos -> table.getVisibleLeafColumn(pos.getColumn())
						.getCellObservableValue(pos.getRow()))
						.map(v -> v != null ? (Object) v.getValue() : null)
						.collect(Collectors.toList());
	}

	public List<TreeItem<R>> getSelectedTreeLines() {
		// Returns the selection model's own list, not a snapshot.
		return table.getSelectionModel().getSelectedItems();
	}

	@Override
	public List<R> getSelectedLines(boolean checkNewElement) {
		// Unwraps each selected TreeItem and drops null items and null values.
		return table
				.getSelectionModel().getSelectedItems().stream()
				.map(i -> i != null ? i.getValue() : null)
				.filter(v -> v != null).collect(Collectors.toList());
	}

	@Override
	public List<Object> getElements() {
		// The primary element is put in front only if the selection does not already contain it;
		// here String values are not replaced by the line.
		Object o = getPrimaryElement();
		List<Object> list;
		if (table.getSelectionModel().isCellSelectionEnabled())
			list = getSelectedCells(false);
		else
			list = (List<Object>) getSelectedLines(false);
		if (!list.contains(o))
			list.add(0, o);
		return list;
	}
}
