package de.evbenia.core.ui.treetable.control;

import de.evbenia.core.notification.EventType;

/**
 * Manages a table showing lines of elements.
 */
public class TableManager {

	/**
	 * A notification type with the following data: None. Sent when the table is to start editing
	 * its selected line, e.g. one just created.
	 */
	public final EventType START_EDITING = new EventType();
}
