/*
 * Wraps a table's sort policy. When the sort order is cleared, each line's children are restored
 * top down from its filtered or full child list. Any other sort first walks every line's full
 * child list, the first time only, and then calls the table's original policy.
 */
package de.evbenia.tableview.ui.table;

import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.tableview.ui.view.control.LineElement;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.util.Callback;

public class TreeStructureSorter {
	
	private Callback<TreeTableView<LineElement>, Boolean> DEFAULT_SORT_POLICY;
	private boolean wasSorted;
	
	public void setSortPolicy(final FixableTreeTableView<LineElement> table){
		DEFAULT_SORT_POLICY = table.getSortPolicy();
		// Clearing an order that was never applied returns true without touching the tree.
		table.setSortPolicy(t -> {
			if(table.getSortOrder().isEmpty()){
				if(wasSorted){
					TreeLine root = (TreeLine)table.getRoot();
					resetOriginalState(root);
				}
				return true;
			}
			if(!wasSorted){
				fillAllEntries((TreeLine) table.getRoot());
			}
			wasSorted = true;
			return DEFAULT_SORT_POLICY.call(t);
		});
	}
	
	private void fillAllEntries(TreeLine item){
		for(TreeItem<LineElement> child : item.getAllChildrenList()){
			fillAllEntries((TreeLine) child);
		}
	}
	
	private void resetOriginalState(TreeLine item){
		item.fillFromFilteredOrAllChildren();
		for(TreeItem<LineElement> child : item.getChildren()){
			resetOriginalState((TreeLine) child);
		}
	}
}
