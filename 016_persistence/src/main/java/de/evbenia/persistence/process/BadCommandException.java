package de.evbenia.persistence.process;

/**
 * Thrown if there is no implementation for a command.
 */
public class BadCommandException extends Exception{
	/**
	 * Carries only a message; no cause is chained.
	 */
	public BadCommandException(String message) {
		super(message);
	}
}
