/*
 * Declares one callback taking a user string and a domain string.
 */
package de.evbenia.core.text.managed;

public interface IChangeListener {

	void applyEdit(String user, String domain);
}
