package de.evbenia.core.accessControl;

import de.evbenia.core.notification.EventType;

/**
 * Events of the access control.
 */
public interface IAccessControlEvents {

	/** Asks whether the current user may act as administrator; a listener vetoes with doit. */
	EventType CHECK_CAN_BE_ADMIN = new EventType();
}
