/*
 * Holds one change record: the writer's user ID, a repository state ID, the file date, the index
 * taken from the file name, the written byte size and an ordered list of change items.
 */
package de.evbenia.startup.persistence.changeRecords;

import de.evbenia.core.undo.IChangeItem;

import java.util.ArrayList;
import java.util.List;

public class ChangeRecord {
	/** Upper bound for state IDs that are compared with the repository state. */
	public static final int MAX_STATE_ID = 1000000;

	public String userId;
	public long state;
	public long date;
	/**
	 * Stays empty until a loader or saver sets it; records are matched to files by comparing this
	 * string.
	 */
	public String index = "";
	public int byteSize;

	private List<IChangeItem> entries = new ArrayList<IChangeItem>();

	public List<IChangeItem> getEntries() {
		return entries;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public int size() {
		return entries.size();
	}

	public IChangeItem get(int index) {
		return entries.get(index);
	}

	/**
	 * Sums the items' checksums with int overflow wrapping; if an item throws, the sum of the
	 * items before it is returned, and an empty record gives 0.
	 */
	public int getChecksum() {
		int checksum = 0;
		try {
			for (IChangeItem entry : entries)
				checksum += entry.getCheckSum();
		} catch (Exception e) {/*ignored, partial checksum is returned*/}
		return checksum;
	}

	/**
	 * Null items are dropped, so size() counts only real items.
	 */
	public void add(IChangeItem item) {
		if (item == null)
			return;
		entries.add(item);
	}

}
