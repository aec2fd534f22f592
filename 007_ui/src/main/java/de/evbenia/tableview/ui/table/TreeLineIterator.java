package de.evbenia.tableview.ui.table;

import de.evbenia.core.ui.treetable.TreeItemIterator;
import de.evbenia.tableview.ui.view.control.LineElement;

import javafx.scene.control.TreeItem;

/**
 * Depth-first iteration through all lines of a tree, using the cached children of each line.
 */
public class TreeLineIterator extends TreeItemIterator<LineElement> {

	public TreeLineIterator(TreeItem<LineElement> root) {
		super(root);
	}
	
	@Override
	public TreeItem<LineElement> next() {
		// Returns null rather than throwing when exhausted.
		if (!hasNext())
			return null;
		
		TreeLine j = (TreeLine) stack.removeFirst();
		if (j != null)
			stack.addAll(0, j.getAllChildren());
		return j;
	}
}
