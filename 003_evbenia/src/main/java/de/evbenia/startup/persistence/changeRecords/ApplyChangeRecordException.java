/*
 * Exception for a change record or change item that cannot be read or applied; its message always
 * starts with "Cannot read change item: " followed by the given text, which is null when only a
 * cause was passed.
 */
package de.evbenia.startup.persistence.changeRecords;

public class ApplyChangeRecordException extends Exception {

	private String text;

	public ApplyChangeRecordException(String text) {
		this.text = text;
	}

	public ApplyChangeRecordException(Exception e) {
		super(e);
	}

	public ApplyChangeRecordException(String text, Exception e) {
		super(text, e);
		this.text = text;
	}

	@Override
	public String getMessage() {
		return "Cannot read change item: " + text;
	}

	@Override
	public String toString() {
		String s = getClass().getSimpleName();
		String message = getLocalizedMessage();
		return (message != null) ? (s + ": " + message) : s;
	}

}
