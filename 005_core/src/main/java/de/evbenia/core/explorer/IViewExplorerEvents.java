package de.evbenia.core.explorer;

import de.evbenia.core.notification.EventType;

/**
 * Events about the view descriptions shown in the view explorer.
 */
public interface IViewExplorerEvents {

	/** A view description was changed, created or loaded; data: the description. */
	EventType MODIFIED = new EventType();
	/** The explorer's content was updated. */
	EventType UPDATED = new EventType();
	/** Asks for the command opening a view; data: the description, replaced by the command. */
	EventType GET_OPEN_COMMAND = new EventType();
	/** Asks whether a view is personal; data: the description, a listener vetoes with doit. */
	EventType CHECK_PERSONAL_VIEW = new EventType();
}
