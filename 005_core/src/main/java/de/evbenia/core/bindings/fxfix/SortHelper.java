package de.evbenia.core.bindings.fxfix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts a list in place and reports the permutation done, as needed for a permutation change.
 */
public class SortHelper {

	/**
	 * Sorts the list stably with the comparator, or by natural order if it is null.
	 *
	 * @param list the list to sort in place
	 * @param c the comparator, or null for natural order
	 * @return the permutation: at each old index, the new index of the element that was there
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> int[] sort(List<T> list, Comparator<? super T> c) {
		final Comparator<? super T> comparator = c != null ? c : (Comparator) Comparator.naturalOrder();
		final List<T> old = new ArrayList<>(list);
		final Integer[] order = new Integer[old.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// order[new index] = old index; Arrays.sort on objects is stable.
		Arrays.sort(order, (a, b) -> comparator.compare(old.get(a), old.get(b)));

		final int[] perm = new int[order.length];
		for (int newIndex = 0; newIndex < order.length; newIndex++) {
			perm[order[newIndex]] = newIndex;
			list.set(newIndex, old.get(order[newIndex]));
		}
		return perm;
	}
}
