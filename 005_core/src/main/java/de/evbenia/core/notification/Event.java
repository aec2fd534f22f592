package de.evbenia.core.notification;

/**
 * Event handed to {@link Notifier}. Listeners run in the same thread may replace its data, veto it
 * via doit and request remembering a toggle setting.
 */
@Deprecated
public class Event {

	/** the type the listeners are registered for */
	public final EventType type;

	/** custom data of the event */
	public Object data;

	/** false once a listener vetoed the event */
	public boolean doit = true;

	/** true once a listener requested to remember a toggle setting */
	public boolean rememberToggle;

	public Event(final EventType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "Event[" + type + ", data=" + data + "]";
	}
}
