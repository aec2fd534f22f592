/*
 * Checked exception whose message text comes from the wrapped II18nMsg, read anew on each
 * getMessage or toString call.
 */
package de.evbenia.core.utils;

import de.evbenia.core.logging.II18nMsg;

public class InvalidArgumentException extends Exception {
	private II18nMsg msg;
	
	public InvalidArgumentException(II18nMsg msg) {
		this.msg = msg;
	}

	@Override
	public String getMessage() {
		return this.msg.getText();
	}
	
	@Override
	public String toString() {
		return getMessage();
	}
}
