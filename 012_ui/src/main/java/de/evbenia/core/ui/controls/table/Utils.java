/*
 * Static helpers for list, table and tree controls: selecting given elements and sizing a ListView
 * to its cells. Each selection helper focuses the control and clears its selection through
 * FXRunner.run. It then works out row indices and schedules the selection through
 * FXRunner.runLater. For trees, findIndex maps an element to a row and expands the nodes along the
 * way so that row is shown, and countRows measures the visible rows of a subtree.
 */
package de.evbenia.core.ui.controls.table;

import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.FXRunner;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.control.skin.VirtualFlow;
import javafx.stage.Screen;
import javafx.stage.Window;

/**
 * Helper class with utility method for the table based UI controls.
 */
public class Utils {

	/**
	 * A ListCell, TableCell or TreeCell is first replaced by its owning view. TreeTableView is not
	 * dispatched here, because its overload needs a column, and other controls are ignored.
	 */
	public static void selectElements(Control table, List<?> entries) {
		Node node = table;
		if (node instanceof ListCell)
			node = ((ListCell)node).getListView();
		else if (node instanceof TableCell)
			node = ((TableCell)node).getTableView();
		else if (node instanceof TreeCell)
			node = ((TreeCell)node).getTreeView();
		if (node instanceof ListView)
			selectElements((ListView)node, entries);
		else if (node instanceof TableView)
			selectElements((TableView)node, entries);
		else if (node instanceof TreeView)
			selectElements((TreeView)node, entries);
	}

	public static void selectElements(ListView<?> table, List<?> entries) {
		try {
			FXRunner.run(() -> {
				table.requestFocus();
				table.getSelectionModel().clearSelection();
			});
			if (entries != null && !entries.isEmpty()) {
				// indexOf matches by equals. The first entry is passed apart from the rest because
				// selectIndices takes one index plus varargs.
				int first = table.getItems().indexOf(entries.get(0));
				int[] sequence = new int[entries.size() - 1];
				for (int i = 1; i < entries.size(); i++)
					sequence[i-1] = table.getItems().indexOf(entries.get(i));
				FXRunner.runLater(() ->
						table.getSelectionModel().selectIndices(first, sequence)
				);
			}
		} catch (IndexOutOfBoundsException e) {
			// An IndexOutOfBoundsException is only printed.
			e.printStackTrace();
		}
	}

	public static void selectElements(TableView<?> table, List<?> entries) {
		try {
			FXRunner.run(() -> {
				table.requestFocus();
				table.getSelectionModel().clearSelection();
			});
			if (entries != null && !entries.isEmpty()) {
				// The first index and the remaining indices feed selectIndices(first, rest).
				int first = table.getItems().indexOf(entries.get(0));
				int[] sequence = new int[entries.size() - 1];
				for (int i = 1; i < entries.size(); i++)
					sequence[i-1] = table.getItems().indexOf(entries.get(i));
				FXRunner.runLater(() ->
						table.getSelectionModel().selectIndices(first, sequence)
				);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	public static void selectElements(TreeView<?> tree, List<?> entries) {
		try {
			FXRunner.run(() -> {
				tree.requestFocus();
				tree.getSelectionModel().clearSelection();
			});
			if (entries != null && !entries.isEmpty()) {
				Object item = entries.get(0);
				// Subtracting one shifts findIndex's count so the root's own row is not counted; a
				// root match gives -1 and is skipped. For root[A, B[C]], C gives 3 - 1 = 2.
				int newIndex = findIndex(tree.getRoot(),	item) - 1;
				if (newIndex >= 0)
					FXRunner.runLater(() ->
							tree.getSelectionModel()
									.selectRange(newIndex, newIndex+entries.size())
					);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> void selectElements(TreeTableView<T> tree, List<?> entries
			, TableColumnBase<TreeItem<T>, ?> column) {
		try {
			FXRunner.run(() -> {
				tree.requestFocus();
				tree.getSelectionModel().clearSelection();
			});
			// Nothing is selected without a column, because cell ranges need one.
			if (entries != null && !entries.isEmpty() && column != null) {
				for (int i = 0; i < entries.size(); i++) {
					Object item = entries.get(i);
					// Data wrappers are unwrapped, possibly several times, so matching compares
					// the wrapped elements.
					while (item instanceof IDataWrapper)
						item = ((IDataWrapper)item).getElement();
					final int newIndex = findIndex(tree.getRoot(), item) - 1;
					if (newIndex >= 0) {
						// The first entry found sets the start, and the range covers it and the
						// entries after it. For example, with 3 entries and the second found at
						// row 5, end = 5 + 3 - 1 - 1 = 6, which selects rows 5 to 6.
						int end = newIndex + entries.size() - i - 1;
						FXRunner.runLater(() ->
								tree.getSelectionModel()
										.selectRange(newIndex, column, end, column)
						);
						break;
					}
				}
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the match's row in depth-first order, counting the parent as 0, and expands every
	 * ancestor of the match on the way back. Each earlier sibling counts as its visible rows,
	 * including those of expanded children. For example, root[A, B[C]] gives C = 3. Not found gives a negative value. Matching
	 * is by identity after unwrapping IDataWrapper values.
	 */
	private static int findIndex(TreeItem<?> parent, Object item) {
		int index = 1;
		Object data = parent.getValue();
		while (data instanceof IDataWrapper)
			data = ((IDataWrapper)data).getElement();
		if (data == item)
			return 0;
		for (TreeItem<?> child : parent.getChildren()) {
			int index2 = findIndex(child, item);
			if (index2 >= 0) {
				index += index2;
				child.setExpanded(true);
				return index;
			}
			index += countRows(child);
		}
		// -index is always at most -1, so callers can test for a result below zero.
		return -index;
	}

	/**
	 * Counts the item plus, if it is expanded, all rows of its children recursively; collapsed
	 * children add nothing.
	 */
	private static int countRows(TreeItem<?> item) {
		int rows = 1;
		if (item.isExpanded())
			for (TreeItem<?> child : item.getChildren())
				rows += countRows(child);
		return rows;
	}

	/**
	 * Fits the given list dimensions to the displayed entries
	 * if the screen boundaries permit this.
	 *
	 * @param list a list
	 */
	public static void fit(ListView<?> list) {
		// Treats the skin's first child as the VirtualFlow that holds the cells.
		VirtualFlow<?> flow = (VirtualFlow<?>) list.getChildrenUnmodifiable().get(0);
		Window window = list.getScene().getWindow();
		// The screen is the one under the window's centre, and its visual bounds cap the height.
		Point ctr = new Rectangle(window.getX(), window.getY(), window.getWidth(), window.getHeight()).getCenter();
		double screenHeight = list.getScene() != null ?
				Screen.getScreensForRectangle(ctr.x, ctr.y, 1, 1)
					.get(0).getVisualBounds().getHeight()
				: -1;
		if (screenHeight < 0)
			return;
		int count = flow.getCellCount();
		double width = 0;
		double height = 0;
		for (int i = 0; i < count; i++) {
			IndexedCell<?> cell = flow.getCell(i);
			double w = cell.prefWidth(-1);
			double h = cell.prefHeight(-1);
			// Cells are added until the next one would go past the screen height. For example,
			// with 24-pixel cells on a 1000-pixel screen, 41 cells give 984, and the 42nd would
			// give 1008, so the loop stops.
			if (height + h > screenHeight)
				break;
			width = Math.max(width, w);
			height += h;
		}
		// Insets are added so the content area, not the border box, matches the measured cells.
		list.setPrefWidth(list.getInsets().getLeft()+list.getInsets().getRight()+ width);
		list.setPrefHeight(list.getInsets().getTop()+list.getInsets().getBottom()+ height);
	}
}
