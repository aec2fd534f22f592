package de.evbenia.core.ui.colors.control;

import de.evbenia.core.notification.EventType;

/**
 * Events of the color dialog.
 */
public class ColorController {

	/**
	 * A notification type with the following data: the color chosen, the initial one if the
	 * dialog was canceled
	 */
	public static final EventType CLOSED = new EventType();
}
