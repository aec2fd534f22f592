/*
 * Brings the tree lines in line with the model after a data change and then reapplies the view
 * filter over the whole tree. Lines are analysed bottom-up, children before their parent. For each
 * parent, the connector decides whether its lines must be checked; if so, the lines whose elements
 * the model no longer returns are removed and the rest are queued for a cell refresh. The returned
 * flag reports whether any level was synchronised.
 */
package de.evbenia.tableview.ui.table;

import de.evbenia.tableview.ui.view.control.LineElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.scene.control.TreeItem;

public class TreeStructureAnalyser {

	private final TreeStructure tree;
	
	public TreeStructureAnalyser(TreeStructure tree) {
		this.tree = tree;
	}
	
	/**
	 * Updating and synchronising every tree line. If the corresponding
	 * model element has been removed, the tree line will be removed too.
	 */
	public boolean analyseAllLines() {
		boolean needJoining = analyseLines(tree.getRoot());
		tree.filterer.filter(tree.getRoot(), tree.ctx);
		return needJoining;
	}

	private boolean analyseLines(TreeLine parent) {
		boolean needJoining = false;
		if(parent == null) {
			return false;
		}
		
		List<TreeItem<LineElement>> children = parent.getAllChildren();		
		for (int i = 0; i < children.size(); i++) {
			TreeLine line = (TreeLine) children.get(i);
			needJoining |= analyseLines(line);
		}
		
		// When the connector reports no check is needed, only the lines that still lack cells are
		// queued.
		if(!tree.connector.analyseLines(parent)) {
			List<TreeItem<LineElement>> temp = new ArrayList<>();
			for (TreeItem<LineElement> line : children) {
				if(line != null && !line.getValue().hasCells()) {
					temp.add(line);
				}
			}
			tree.cellCreator.queueRefreshCells(temp);
			return needJoining;
		}

		if(parent.allChildren == null) {
			// The shown children are copied into allChildren the first time, so the removals below
			// act on that copy.
			parent.allChildren = new ArrayList<>(children);
			children = parent.allChildren;
		}

		List<LineElement> elements = null;
		if(parent == tree.getRoot()) {
			elements = tree.connector.getRootElements();
		} else {
			try {
				elements = tree.connector.getChildren(parent.getValue());
			} catch (Exception e) {
				// A failing child lookup leaves the lines as they are and only refreshes their
				// cells.
				tree.cellCreator.queueRefreshCells(children);
				return needJoining;
			}				
		}
		synchronizeLines(children, elements);
		tree.cellCreator.queueRefreshCells(children);
		return true;
	}
	
	private void synchronizeLines(List<TreeItem<LineElement>> lines, List<LineElement> elements) {		
		for (Iterator<TreeItem<LineElement>> iterator = lines.iterator(); iterator.hasNext();) {
			TreeItem<LineElement> child = iterator.next();
			LineElement value = child.getValue();
			// Lines are removed when they have no value or their element is no longer among the
			// model's elements; new elements are not added here.
			if(value == null || !elements.contains(value)) {
				iterator.remove();
			}
		}
	}
}
