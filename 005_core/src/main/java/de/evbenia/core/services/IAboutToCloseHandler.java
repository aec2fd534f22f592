/*
 * Declares a single no-argument callback method that returns nothing.
 */
package de.evbenia.core.services;

public interface IAboutToCloseHandler {
	void aboutToClose();
}
