package de.evbenia.core.accessControl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Informs about a date for a user.
 *
 */
public class ModifierRecord implements Comparable<ModifierRecord> {
	
	/** this format is reused for localising */
	private static final DateFormat FORMAT = SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
	
	/** for possible database communication only */
	public int id;

	/** for possible database communication only */
	public final String userID;
	
	/** the modification time */
	public final long time;
	
	/** flag indicating that the element is marked as archived */
	public boolean isArchived;
	
	public ModifierRecord(String userID, long modifiedTime) {
		this(userID, modifiedTime, false);
	}
	
	public ModifierRecord(String userID, long modifiedTime, boolean isArchived) {
		this.userID = userID;
		this.time = modifiedTime;
		this.isArchived = isArchived;
	}
	
	/**
	 * @param id database value
	 * @param userID name
	 * @param modifiedTime long value for Date
	 */
	public ModifierRecord(int id, String userID, long modifiedTime, boolean isArchived) {
		this.id = id;
		this.userID = userID;
		this.time = modifiedTime;
		this.isArchived = isArchived;
	}
	
	public String getTime() {
		// SimpleDateFormat is not thread-safe, so every use of the shared FORMAT locks on it.
		synchronized (FORMAT) {
			return FORMAT.format(time);
		}
	}

	@Override
	public int compareTo(ModifierRecord o) {		
		// A null argument sorts after this record.
		if (o == null) { 
			return -1; 
		}
		// Ordering uses time only and ignores userID, while equals also compares userID.
		if (o.time == time) {	
			return 0; 
		} else {
			return (time - o.time) < 0 ? -1 : 1;
		}
	}
	
	@Override
	public int hashCode() {
		// Matches equals by combining userID and time. The sum is truncated to int. userID must
		// not be null here or in equals, while toString accepts null.
		return (int) (userID.hashCode() + time);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ModifierRecord)) { 
			return false; 
		}
		if (userID.equals(((ModifierRecord) o).userID) && time == ((ModifierRecord) o).time) {	
			return true; 
		} else { 
			return false; 
		} 
	}
	
	@Override
	public String toString() {
		synchronized (FORMAT) {
			return (userID != null ? userID : "") + " --- " + FORMAT.format(time);
		}
	}
	
}
