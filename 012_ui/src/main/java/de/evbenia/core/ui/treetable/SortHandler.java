package de.evbenia.core.ui.treetable;

/** Sort modes for the tree table. */
public class SortHandler<L,C> {

	/**
	 * Passing -1 keeps the current sort mode unchanged.
	 */
	public static final int SORT_DONT_CHANGE = -1;
	/** No sorting. */
	public static final int SORT_NO = 0;
	/** Sort ascending alphabetically. */
	public static final int SORT_AZ = 1;
	/** Reverse sort alphabetically. */
	public static final int SORT_ZA = 2;
}
