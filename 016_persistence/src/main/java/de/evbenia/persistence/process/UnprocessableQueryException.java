/*
 * Checked exception holding a message plus a JSON string in the public json field.
 */
package de.evbenia.persistence.process;

@SuppressWarnings("serial")
public class UnprocessableQueryException extends Exception {
	public final String json;

	public UnprocessableQueryException(String message, String json) {
		super(message);
		this.json = json;
	}
}
