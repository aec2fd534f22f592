/*
 * Carries one serialized snapshot of the parametric filters as a change record entry.
 */
package de.evbenia.model.filters.persistence;

import de.evbenia.core.undo.IChangeItem;

public class ParametricFiltersChangeItem implements IChangeItem {

	public byte[] data;
	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeItem#getType()
	 */
	@Override
	public byte getType() {
		return ParametricFiltersSaver.CHANGE_TYPE;
	}

	/**
	 * Sums signed byte values into an int, so bytes -1 and 2 give 1.
	 */
	public int getCheckSum() {
		int result = 0;
		for ( byte b : data )
			result += b;
		return result;
	}

}
