package de.evbenia.core.ui.fx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.RowConstraints;

/**
 * Class with some JavaFX utility methods
 */
public class FxUtils {

	/**
	 * Set stylesheet for provided node, if the stylesheet resource can be found relative to the caller's class.
	 */
	public static void setStyleSheet(Object caller, Parent parent, String qname) {
		// The stream is opened only to check that the resource is readable. The stylesheet list
		// receives qname as given, not the resolved URL.
		URL url = caller.getClass().getResource(qname);
		if (url != null) {
			try {
				InputStream is = url.openStream();
				if (is != null) {
					parent.getStylesheets().add(qname);
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replace an existing node in its parents child list by replacement node. Parent must be javafx's {@link Pane}.
	 * Replacement-Node will get same id and style classes as node.
	 * The replacement-node will be added into same child-position.
	 * @return the replacement node, or null if the parent is no {@link Pane}
	 */
	public static Node replaceNode(final Node node, final Node newNode) {
		// Same node: nothing is moved or copied.
		if (node == newNode) {
			return newNode;
		}
		final Parent parent = node.getParent();
		final boolean hasGridPaneParent = parent instanceof GridPane;
		if (parent instanceof Pane) {
			final ObservableList<Node> children = ((Pane) parent).getChildren();
			// The index is taken before removal so the replacement lands in the same child
			// position.
			int childIndex = children.indexOf(node);
			int columnIndex = -1;
			int rowIndex = -1;
			if (hasGridPaneParent) {
				columnIndex = GridPane.getColumnIndex(node) == null ? 0 : GridPane.getColumnIndex(node);
				rowIndex = GridPane.getRowIndex(node) == null ? 0 : GridPane.getRowIndex(node);
			}

			children.remove(childIndex);
			if (hasGridPaneParent) {
				((GridPane) parent).getRowConstraints().remove(rowIndex);
			}
			children.add(childIndex, newNode);

			newNode.setId(node.getId());
			// Style classes are appended to those newNode already has, so duplicates are possible.
			newNode.getStyleClass().addAll(node.getStyleClass());
			if (hasGridPaneParent) {
				GridPane.setRowIndex(newNode, rowIndex);
				GridPane.setColumnIndex(newNode, columnIndex);
				// A default RowConstraints takes the removed one's place at the same index. The
				// grid must hold a constraint for that row, otherwise the earlier remove throws.
				RowConstraints rowConstraints = new RowConstraints();
				((GridPane) parent).getRowConstraints().add(rowIndex, rowConstraints);
			}
		} else {
			// A null or non-Pane parent returns null; the assertion only fails when assertions are
			// enabled.
			assert false;
			return null;
		}
		return newNode;
	}

}
