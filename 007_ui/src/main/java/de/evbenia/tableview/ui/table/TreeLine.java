package de.evbenia.tableview.ui.table;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.treetable.TreeItemIterator;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.view.control.LineElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.NoSuchElementException;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

/**
 * Tree item of a table line.
 * Contains information about the hierarchy level.
 * Stores all and filtered children.
 */
public class TreeLine extends TreeItem<LineElement> {
	public TreeLine origParent;
	public int origIndex;
	public List<TreeItem<LineElement>> allChildren, filteredChildren;
	public List<LineElement> cachedElementChildren;
	public boolean isTopElement;
	
	public class LineComparator implements Comparator<TreeItem<LineElement>> {
		public HeadlineFacade sortColumn;
		public int dir;
		
		@Override
		public int compare(TreeItem<LineElement> i1, TreeItem<LineElement> i2) {
			// dir 1 sorts ascending; any other value sorts descending.
			if (dir == 1) // ASC
				return internalCompare(i1, i2);
			else // DESC
				return internalCompare(i2, i1);
		}
		
		protected int internalCompare(TreeItem<LineElement> i1, TreeItem<LineElement> i2) {
			String name1 = null;
			String name2 = null;
			
			/* probably no data, or not loaded */
			try { name1 = i1.getValue().getCell(sortColumn).toString(); } catch (NullPointerException e) {}
			try { name2 = i2.getValue().getCell(sortColumn).toString(); } catch (NullPointerException e) {}
			
			if (name1 == null) // in case i1 has no cell for the sortColumn
				name1 = "";
			if (name2 == null) // in case i2 has no cell for the sortColumn
				name2 = "";
			
			// When both texts parse as numbers, they sort by value, so "9" comes before "10". A
			// number sorts before a text. When neither parses, they are compared as text.
			boolean n1 = isLong(name1), n2 = isLong(name2);
			if (n1 != n2)
				return n1 ? -1 : 1;
			try {
				long l1 = Long.parseLong(name1);
				long l2 = Long.parseLong(name2);
				return l1 > l2 ? 1 : (l1 == l2 ? 0 : -1);
			} catch (NumberFormatException e1) {
				try {
					int i11 = Integer.parseInt(name1);
					int i22 = Integer.parseInt(name2);
					return i11 > i22 ? 1 : (i11 == i22 ? 0 : -1);
				} catch (NumberFormatException e2) {
					return name1.compareTo(name2);
				}
			}
		}
		
		private boolean isLong(String s) {
			try {
				Long.parseLong(s);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}
	
	public TreeLine(final LineElement le) {
		this.setValue(le);
		// A line without a value, such as the root, starts expanded.
		if (le == null)
			setExpanded(true);
	}
	
	/**
	 * The cached list of all children, or the current children when nothing is cached.
	 */
	public List<TreeItem<LineElement>> getAllChildren() {
		// Does not fill the cache; use getAllChildrenList() for that.
		return allChildren != null ? allChildren : getChildren();
	}
	
	public List<TreeItem<LineElement>> getAllChildrenList() {
		fillAllChildren();
		return allChildren;
	}
	
	public List<TreeItem<LineElement>> getFilteredOrAllChildren() {
		fillAllChildren();
		return filteredChildren != null ? filteredChildren : allChildren;
	}
	
	public void fillAllChildren() {
		if (allChildren == null)
			while (true)
				try { 
					allChildren = new ArrayList<>(getChildren());
					break;
				} catch (ConcurrentModificationException | NoSuchElementException e) {
					System.err.println("Hint: ConcurrentModificationException during fillAllChildren() for " + this + "; starting over.");
				}
	}
	
	public synchronized void fillFromFilteredOrAllChildren() {
		List<TreeItem<LineElement>> lines = filteredChildren != null ? filteredChildren : allChildren;
		if (lines != null)
			while (true)
				try {
					ObservableList<TreeItem<LineElement>> ch = getChildren();
					// Children are compared by identity, so the list is replaced on the FX thread
					// only when it actually differs.
					boolean equal = ch.size() == lines.size();
					if (equal) {
						for (int i = 0; i < lines.size(); i++)
							if (ch.get(i) != lines.get(i)) {
								equal = false;
								break;
							}
					}
					if (!equal)
						FXRunner.run(() -> {
							ch.clear();
							ch.addAll(lines);
						});
					break;
				} catch (ConcurrentModificationException | NoSuchElementException e) {
					System.err.println("Hint: ConcurrentModificationException during fillFromFilteredOrAllChildren() for " + this + "; starting over.");
				}
	}
	
	/**
	 * Level starts with 0
	 */
	public int getLevel() {
		int level = 0;
		TreeLine l = this;
		while (true) {
			// Stops at the top element or at the root. A top element is level 0 and its child is
			// level 1. A root child that is not a top element is also level 0.
			if (l.getParent() == null || l.isTopElement)
				break;
			l = ((TreeLine) l.getParent());
			level++;
		}
		if (l.isTopElement) // handle top element
			level++;
		return level - 1;
	}
	
	/**
	 * NOT the real index but the number of displayed lines above.
	 */
	public int getIndex() {
		int index = 0;
		TreeItem<LineElement> stepper = this;
		
		do {
			if (stepper.getParent() == null)
				break;
			
			if (!stepper.getParent().isExpanded()) // collapsed parent -> line not displayed
				return -1;
			
			boolean contained = false;
			
			for (TreeItem<LineElement> l : stepper.getParent().getChildren()) {
				if (l == stepper) {
					contained = true;
					index++;
					break;
				} else {
					// Counts the line itself plus its visible descendants. If the first child
					// shows 3 lines, the second child gets index 4.
					index += new TreeItemIterator(l).visibleCount() + 1;
				}
			}
			
			if (!contained) // possible because of concurrent inserts
				return -1;
			
			stepper = stepper.getParent();
		} while (true);
		
		// The root row is counted on the last step, so the first child of the root gets 0.
		return index - 1; // -1 for top element
	}
}
