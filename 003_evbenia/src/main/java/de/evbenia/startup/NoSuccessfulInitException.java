package de.evbenia.startup;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;

/**
 * This is an exception thrown during startup of the environment.
 */
public class NoSuccessfulInitException extends Exception {

	/** Flag for invoker if a message should be presented to the user */
	public final boolean showMessage;

	private II18nMsg message;

	/**
	 * Creates this exception.
	 * 
	 * @param message optional message, can be null
	 * @param showMessage originator wishes a user message
	 */
	public NoSuccessfulInitException(II18nMsg message, boolean showMessage) {
		this.message = message;
		this.showMessage = showMessage;
	}
	
	public II18nMsg getI18nMessage(){
		return message;
	}

	@Override
	public String getMessage(){
		// Resolved on every call from the stored message, which may be null.
		return I18NMessages.getMessage(message);
	}
	
	@Override
	public String toString() {
		String name = getClass().getSimpleName();
		// getLocalizedMessage() defaults to getMessage(), so this is the resolved text; the local
		// variable shadows the field.
		String message = getLocalizedMessage();
		return (message != null) ? (name + ": " + message) : name;
	}

}
