package de.evbenia.core.utils;

/**
 * Unchecked; within this package the name refers to this class, not java.lang.InternalError.
 */
public class InternalError extends RuntimeException {

	/**
	 * Generates an Exception with a predefined text indicating that this exception is due to a programming error.
	 * @param msg the msg to be included.
	 */
	public InternalError( String msg ) {
		this( "Internal programming error: " + msg, null );
	}
	
	public InternalError( String message, Throwable cause ) {
		super( message, cause );
	}

}
