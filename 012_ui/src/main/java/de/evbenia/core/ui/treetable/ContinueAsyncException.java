package de.evbenia.core.ui.treetable;

/**
 * Exception defined to denote that no further information can be retrieved from the underlying table data right now.
 */
public class ContinueAsyncException extends Exception {
}
