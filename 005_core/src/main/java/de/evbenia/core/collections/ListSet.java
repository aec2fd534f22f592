package de.evbenia.core.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A list that keeps each element (by equals) only once, in the order of first insertion.
 *
 * @param <E>
 */
public class ListSet<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds the element at the end unless it is already contained.
	 *
	 * @return true if added
	 */
	@Override
	public boolean add(E e) {
		if (contains(e)) {
			return false;
		}
		return super.add(e);
	}

	/**
	 * Inserts the element unless it is already contained.
	 */
	@Override
	public void add(int index, E e) {
		if (!contains(e)) {
			super.add(index, e);
		}
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		boolean changed = false;
		for (E e : c) {
			changed |= add(e);
		}
		return changed;
	}

	/**
	 * Reverses the order of the elements.
	 */
	public void reverse() {
		Collections.reverse(this);
	}
}
