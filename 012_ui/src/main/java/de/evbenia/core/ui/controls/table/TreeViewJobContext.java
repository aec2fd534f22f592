/*
 * Adapts a TreeView to the job-context API. Cell and line are the same thing here: the focused
 * TreeItem's value. Focus listening attaches a per-listener wrapper to focusedItemProperty that
 * turns TreeItem old and new values into their contents. Listeners sit in a static set per tree,
 * and one focus listener per tree replays the primary value to that set when the tree gains focus.
 */
package de.evbenia.core.ui.controls.table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * LineJobContext for a TreeView.
 *
 * @param <R> the line type of this context
 */
public class TreeViewJobContext<R> extends CellJobContext<R> {
	private TreeView<R> table;

	/**
	 * This set object is captured by the tree's focus listener, so it must stay the same instance
	 * while that listener is installed.
	 */
	private static Map<TreeView, Set<ChangeListener<Object>>> listenersByTable = new HashMap<>();
	private static Map<TreeView, ChangeListener<Boolean>> focusListeners = new HashMap<>();
	/**
	 * Per tree, maps each caller listener to its wrapper. computeIfAbsent returns the same wrapper
	 * for a repeated listener, so removal finds the instance that was added.
	 */
	private static Map<TreeView, Map<ChangeListener<Object>, ChangeListener<Object>>> wrappersByTable = new HashMap<>();

	public TreeViewJobContext(TreeView<R> table) {
		super(table);
		this.table = table;
	}

	@Override
	public void addFocusListener(ChangeListener<Object> listener) {
		// The caller's listener is attached through a wrapper that passes the item's values,
		// like the immediate call and the table-focus call.
		Map<ChangeListener<Object>, ChangeListener<Object>> wrappers
				= wrappersByTable.computeIfAbsent(table, t -> new HashMap<>());
		// Values that are not TreeItems, including null, are passed on as null.
		ChangeListener<Object> wrapper = wrappers.computeIfAbsent(listener, l -> (o, w, n) -> l.changed(o,
				w instanceof TreeItem ? ((TreeItem<?>) w).getValue() : null,
				n instanceof TreeItem ? ((TreeItem<?>) n).getValue() : null));
		table.getFocusModel().focusedItemProperty().addListener(wrapper);
		listener.changed(null, null, getPrimaryCell());

		Set<ChangeListener<Object>> listeners = listenersByTable.get(table);
		if (listeners == null)
			listenersByTable.put(table, listeners = new HashSet<>());
		listeners.add(listener);

		if (!focusListeners.containsKey(table)) {
			Set<ChangeListener<Object>> listenerSet = listeners;
			ChangeListener<Boolean> focusListener = (o, w, focused) -> {
				if (focused) {
					Object prim = getPrimaryCell();
					for (ChangeListener<Object> l: listenerSet)
						l.changed(null, null, prim);
				}
			};
			focusListeners.put(table, focusListener);
			table.focusedProperty().addListener(focusListener);
		}
	}

	@Override
	public void removeFocusListener(ChangeListener<Object> listener) {
		Set<ChangeListener<Object>> listeners = listenersByTable.get(table);
		if (listeners != null) {
			// The wrapper is removed from focusedItemProperty only if the listener was actually
			// registered.
			if (listeners.remove(listener))
				table.getFocusModel().focusedItemProperty()
						.removeListener(wrappersByTable.get(table).remove(listener));
			// The last removal clears all three static maps for this tree.
			if (listeners.isEmpty()) {
				ChangeListener<Boolean> focusListener
						= focusListeners.remove(table);
				if (focusListener != null)
					table.focusedProperty().removeListener(focusListener);
				listenersByTable.remove(table);
				wrappersByTable.remove(table);
			}
		}
	}

	@Override
	public Object getPrimaryCell() {
		TreeItem<R> prim = table.getFocusModel().getFocusedItem();
		return prim != null ? prim.getValue() : null;
	}

	@Override
	public R getPrimaryLine() {
		// An unchecked cast of the focused item's value.
		return (R) getPrimaryCell();
	}

	@Override
	public List<Object> getSelectedCells(boolean checkNewElement) {
		return (List<Object>) getSelectedLines(checkNewElement);
	}

	@Override
	public List<R> getSelectedLines(boolean checkNewElement) {
		return table
				.getSelectionModel().getSelectedItems().stream()
				.map(i -> i != null ? i.getValue() : null)
				.filter(v -> v != null).collect(Collectors.toList());
	}
}
