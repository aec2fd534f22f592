package de.evbenia.core.bindings.fxfix;

import java.util.Collections;
import java.util.List;

import javafx.collections.ListChangeListener.Change;
import javafx.collections.ObservableList;

/**
 * A change made of one single part, from index from to index to.
 *
 * @param <E> the element type of the list
 */
public abstract class NonIterableChange<E> extends Change<E> {

	private final int from;
	private final int to;
	private boolean invalid = true;

	protected NonIterableChange(int from, int to, ObservableList<E> list) {
		super(list);
		this.from = from;
		this.to = to;
	}

	@Override
	public int getFrom() {
		checkState();
		return from;
	}

	@Override
	public int getTo() {
		checkState();
		return to;
	}

	@Override
	public List<E> getRemoved() {
		checkState();
		return Collections.emptyList();
	}

	@Override
	protected int[] getPermutation() {
		checkState();
		return new int[0];
	}

	@Override
	public boolean next() {
		if (invalid) {
			invalid = false;
			return true;
		}
		return false;
	}

	@Override
	public void reset() {
		invalid = true;
	}

	protected void checkState() {
		if (invalid) {
			throw new IllegalStateException("Invalid Change state: next() must be called before inspecting the Change.");
		}
	}

	/**
	 * Reports a reordering of the part from - to.
	 *
	 * @param <E> the element type of the list
	 */
	public static class SimplePermutationChange<E> extends NonIterableChange<E> {

		private final int[] permutation;

		/**
		 * @param permutation at each index relative to from, the new index of the element that was there
		 */
		public SimplePermutationChange(int from, int to, int[] permutation, ObservableList<E> list) {
			super(from, to, list);
			this.permutation = permutation;
		}

		@Override
		protected int[] getPermutation() {
			checkState();
			return permutation;
		}
	}
}
