/*
 * Walks a TreeItem tree in depth-first pre-order from the root, which is always returned first,
 * optionally not descending into collapsed items. Reset, count, stream and walk calls all rebuild
 * the stack from the root and so move this same iterator; walkBefore uses a cached item to make
 * the next call repeat the found item.
 */
package de.evbenia.core.ui.treetable;

import de.evbenia.core.utils.CollectionsUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javafx.scene.control.TreeItem;

/**
 * Iterator through tree items starting from a given node.
 * Iterates depth-first.
 */
public class TreeItemIterator<E> implements Iterator<TreeItem<E>> {

	/**
	 * Children go to the front, so a subtree finishes before its later siblings.
	 */
	protected LinkedList<TreeItem<E>> stack;
	private TreeItem<E> root;
	private boolean visibleOnly;
	private TreeItem<E> cached;

	/**
	 * iterate all items below root, the root included
	 *
	 * @param root
	 * @param visibleOnly if true, only descend into expanded items
	 */
	public TreeItemIterator(TreeItem<E> root, boolean visibleOnly) {
		this(root);
		this.visibleOnly = visibleOnly;
	}

	/**
	 * iterate all items below root, the root included
	 *
	 * @param root
	 */
	public TreeItemIterator(TreeItem<E> root) {
		stack = new LinkedList<>();
		this.root  = root;
		stack.add(root);
	}

	/**
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		if (stack.isEmpty() && cached == null) {
			return false;
		}
		return true;
	}

	/**
	 * @see java.util.Iterator#next()
	 */
	@Override
	public TreeItem<E> next() {
		TreeItem<E> nextItem = null;

		if (cached != null) {
			nextItem = cached;
			cached = null;
		} else {
			try {
				// An empty stack throws here; it is swallowed, so next() then returns null.
				nextItem = stack.removeFirst();
				if (!visibleOnly || (nextItem != null && nextItem.isExpanded()))
					CollectionsUtil.addAll(stack, 0, nextItem.getChildren());
			} catch (NoSuchElementException e) {
			}
		}

		return nextItem;
	}

	public Stream<TreeItem<E>> stream(boolean visibleOnly) {
		reset(visibleOnly);
		// The stream drives this iterator, advancing its shared position.
		Iterable<TreeItem<E>> iterable = () -> this;
        return StreamSupport.stream(iterable.spliterator(), false);
	}

	public void reset() {
		cached = null;
		stack = new LinkedList<>();
		stack.add(root);
	}
	public void reset(boolean visibleOnly) {
		reset();
		this.visibleOnly = visibleOnly;
	}
	public long count() {
		reset();
		// Excludes the root: a root plus two leaf children streams 3 items and returns 2.
		return stream(false).count() - 1;
	}
	public long visibleCount() {
		reset();
		return stream(true).count() - 1;
	}

	/**
	 * Index 1 gives the root, 2 the first visible child; 0 or less gives null.
	 */
	public TreeItem<E> getTreeLine(int index) {
		reset(true);
		while (hasNext() && index > 0) {
			TreeItem<E> item = next();
			index--;
			if (index == 0) return item;
		}
		return null;
	}

	public void walkTo(TreeItem<E> item) {
		reset();
		if (item != null) do {
			if (!hasNext()) return;
		} while (next() != item);
	}

	public void walkBefore(TreeItem<E> item) {
		reset();
		if (item != null) {
			do {
				if (!hasNext()) return;
			} while (next() != item);
			// The following next() returns the found item again.
			cached = item;
		}
		// never call remove!
	}
}
