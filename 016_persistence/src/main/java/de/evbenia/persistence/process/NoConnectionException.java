/*
 * IOException for a URL that could not be reached; getMessage returns that URL rather than any
 * cause's message.
 */
package de.evbenia.persistence.process;

import java.io.IOException;

public class NoConnectionException extends IOException {
	private final String url;
	public NoConnectionException(String url) {
		super();
		this.url = url;
	}
	public NoConnectionException(String url, Exception e) {
		super(e);
		this.url = url;
	}
	public String getMessage() {
		return url;
	}

}
