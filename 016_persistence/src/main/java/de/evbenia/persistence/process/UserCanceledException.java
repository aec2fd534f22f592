package de.evbenia.persistence.process;

/**
 * Thrown if a user cancels some process he is asked to accept.
 */
public class UserCanceledException extends RuntimeException {
	// only used to indicate that the user manually abandons some operation 
}
