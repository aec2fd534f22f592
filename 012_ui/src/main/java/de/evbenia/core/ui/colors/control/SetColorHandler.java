package de.evbenia.core.ui.colors.control;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.notification.EventType;

/**
 * Commands and events for setting the color of the elements selected in the active view.
 */
public class SetColorHandler {

	/**
	 * Sets the background color of the selected elements; the context's primary element is the
	 * color (an RGB).
	 */
	public static final CommandType SET_BACKGROUND_COLOR = new CommandType("setBackgroundColor");

	/**
	 * A notification type sent before the color dialog opens. A listener may set the data to the
	 * color to start with.
	 */
	public static final EventType ABOUT_TO_OPEN_COLOR_DIALOG = new EventType();
}
