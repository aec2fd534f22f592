package de.evbenia.startup.persistence.repository;

import java.io.IOException;

/**
 * This exception will be thrown if the data ia an repository<br/>
 * does not fit to any required modification.
 */
@SuppressWarnings("serial")
public class InconsistentDataStructureException extends IOException {

	/**
	 * Constructor
	 * @param s message
	 */
	public InconsistentDataStructureException(String s) {
		// As an IOException, it passes through the existing IOException throws clauses, for
		// example loadData.
		super(s);
	}

	/**
	 * Constructor
	 * @param msg message
	 * @param e exception
	 */
	public InconsistentDataStructureException(String msg, Exception e) {
		super(msg, e);
	}
}
