package de.evbenia.core.activities;

/**
 * Delivers the entries of a menu when it opens, so they can depend on the context.
 */
public interface IActivityProvider {

	MenuElementContainer getEntries(ActivityContext context);
}
