package de.evbenia.core.notification;

import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.Logger;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Container of all registered listeners.
 * Listeners are registered (addListener()) with the object, the event is
 * notified (notify()) to the object and the resulting activation of listeners
 * (listener.handleEvent()) is delegated (notifyListener()) to the
 * listeners matching the notification's type.
 */
@Deprecated
public class Notifier {

	/** the single and only instance **/
	private static Notifier singleton;

	private static synchronized Notifier getDefault() {
		if (singleton == null)
			singleton = new Notifier();
		return singleton;
	}

	public static void injectImplementation(Notifier singleton) {
		// Replaces the instance used by all static methods; registrations of the previous one are
		// not carried over. Null makes the next call create a fresh instance.
		Notifier.singleton = singleton;
	}

	/**
	 * Contains all listeners listening for a specific type of event.
	 */
	private final MapOfLists<EventType, Listener> listeners = new MapOfLists<>();

	/**
	 * Caches current notifications per listener that are scheduled for later execution.
	 * If another event comes in, all data will be contained in the same notification.
	 */
	private final Map<Listener, Notification> cache = new ConcurrentHashMap<>();

	/**
	 * For tests only.
	 ********************************************************************************/
	public static List<Listener> getListenersForTest(final EventType type) {
		return getDefault().listeners.getList(type);
	}

	/**
	 * Puts a listener at the first position of the listeners for a specific
	 * type of event. An already registered listener is moved to the front.
	 * 
	 * @param listener the listener to put first
	 */
	public static synchronized void addAsFirstListener(final Listener listener) {
		if (listener == null)
			return;
		List<Listener> tListeners = getDefault().listeners.getList(listener.type);
		synchronized (tListeners) {
			// Removing first keeps the listener in the list only once.
			tListeners.remove(listener);
			tListeners.add(0, listener);
		}
	}

	/** Adds a listener for a certain type of event, unless it is already registered.
	 * 
	 * @param listener the new listener
	 */
	public static synchronized void addListener(final Listener listener) {
		if (listener == null)
			return;
		List<Listener> tListeners = getDefault().listeners.getList(listener.type);
		synchronized (tListeners) {
			if (!tListeners.contains(listener)) {
				tListeners.add(listener);
			}
		}
	}

	/** Adds a listener and runs it afterwards.
	 *
	 * @param listener the listener to add and run
	 * @param data     the data to send
	 * @return the created event (already sent to the listener)
	 */
	public static Event addAndRunListener(final Listener listener, final Object data) {
		addListener(listener);
		Event event = new Event(listener.type);
		event.data = data;
		// Notified directly without the oneTime check, so a one time listener stays registered
		// after this run.
		getDefault().notifyListener(listener, event);
		return event;
	}

	/**
	 * Removes all listeners of the given owner as well as listeners without an
	 * owner. On concurrent modification the removal is retried.
	 * 
	 * @param owner the owner whose listeners are removed
	 */
	public static synchronized void removeListener(final Object owner) {
		// Synchronized on the class; a ConcurrentModificationException restarts the whole
		// pass, keeping removals already done. Ownerless listeners are removed for any owner; a
		// null owner removes only those.
		try {
			MapOfLists<EventType, Listener> map = getDefault().listeners;
			Iterator<EventType> keyIt = map.keySet().iterator();
			while (keyIt.hasNext()) {
				EventType type = keyIt.next();
				List<Listener> listeners = map.getElements(type);
				if (listeners != null) {
					synchronized (listeners) {
						for (Iterator<Listener> it = listeners.iterator(); it.hasNext();) {
							Listener listener = it.next();
							if (listener == null || listener.owner == null
									|| listener.owner.equals(owner))
								it.remove();
						}
						// Emptied types are dropped here so hasListeners(type) turns false;
						// removing a single listener keeps the empty list.
						if (listeners.isEmpty())
							keyIt.remove();
					}
				}
			}
		} catch (ConcurrentModificationException e) {
			removeListener(owner);
		}
	}

	/** Removes a single listener */
	public static synchronized void removeListener(final Listener listener) {
		if (listener == null)
			return;
		List<Listener> list = getDefault().listeners.getElements(listener.type);
		if (list != null)
			synchronized (list) {
				list.remove(listener);
			}
	}

	/** Removes all listeners of the given type */
	public static synchronized void removeListener(final EventType type) {
		if (type == null)
			return;
		getDefault().listeners.remove(type);
	}

	/** Removes all listeners */
	public static synchronized void removeAllListeners() {
		// Only merge entries of pending notifications are dropped; tasks already scheduled still
		// run.
		getDefault().listeners.clear();
		getDefault().cache.clear();
	}

	private boolean removeOneTime(final Listener listener) {
		synchronized (Notifier.class) {
			List<Listener> list = listeners.getElements(listener.type);
			if (list == null)
				return false;
			synchronized (list) {
				return list.remove(listener);
			}
		}
	}

	private Listener[] getListeners(final EventType type) {
		List<Listener> list = listeners.getElements(type);
		if (list == null)
			return new Listener[0];
		return list.toArray(new Listener[0]);
	}

	/** @return true if there are any listeners registered */
	public static boolean hasListeners() {
		return !getDefault().listeners.isEmpty();
	}

	/** @return true if there are any listeners registered for the given type */
	public static boolean hasListeners(final EventType type) {
		return getDefault().listeners.containsKey(type);
	}

	/** Creates and notifies a new Event of the given type without custom data */
	public static Event notify(final EventType type) {
		return notify(type, null);
	}

	/**
	 * Creates and notifies a new Event of the given type with the given custom
	 * data
	 *
	 * @param type
	 * @param data the custom data
	 */
	public static Event notify(final EventType type, final Object data) {
		Event event = new Event(type);
		event.data = data;
		notify(event);
		return event;
	}

	/** Notifies the given event to all registered listeners of the event's type. */
	public static void notify(final Event event) {
		getDefault().notifyInternal(event);
	}

	/**
	 * Gets the registered listeners for the event's type and calls them for
	 * notification. One time listeners are removed before they are notified.
	 *
	 * @param event
	 */
	private void notifyInternal(final Event event) {
		// Works on an array copy, so listeners added or removed during the loop do not disturb the
		// iteration; changes take effect with the next notification.
		Listener[] listeners = getListeners(event.type);
		for (Listener listener : listeners) {
			if (listener != null) {
				// synchronization is done in removeOneTime
				if (listener.oneTime)
					synchronized (listener) {
						if (!removeOneTime(listener))
							continue;
					}
				notifyListener(listener, event);
			}
		}
	}

	/**
	 * Delegates the notification of the event to the listener implementation.
	 * Notification is done in the same thread, executed by the execution engine
	 * or scheduled with the listener's delay. Events arriving while a delayed
	 * notification is pending are added to that notification.
	 *
	 * @param listener
	 * @param event
	 */
	private void notifyListener(final Listener listener, final Event event) {
		if (listener == null)
			return;
		Notification command = new Notification(listener, event);
		try {
			if (listener.sameThread) {
				// Same thread listeners may change the notification. Afterwards data replaces the
				// event's data, doit can only turn false and rememberToggle only true, so one
				// vetoing listener decides for all that follow.
				listener.handleEvent(command);
				// allow command to transfer data to event
				command.event.data = command.data;
				command.event.doit &= command.doit;
				command.event.rememberToggle |= command.rememberToggle;
			} else if (listener.delay == 0) {
				ExecutionEngine.execute(command);
			} else {
				// Delayed listeners get at most one pending notification. While the cached one is
				// still scheduled, later event data is merged into it and no task is added;
				// otherwise the new notification replaces the cache entry and is scheduled.
				synchronized (listener) {
					Notification candidate = cache.get(listener);
					if (candidate != null) {
						candidate.add(event);
						if (ExecutionEngine.isScheduled(candidate))
							return;
					}
					cache.put(listener, command);
				}
				ExecutionEngine.schedule(command, listener.delay);
			}
		} catch (Throwable e) {
			Logger.logInternalError(this, "Problem during execution of a notification: listener: " + listener + "; event: "
					+ event.type, e);
		}
	}

	/**
	 * Task running the listener's reaction to the event. Data of further
	 * events arriving while the task is delayed can be added to it.
	 */
	public class Notification extends Task {
		final Listener listener;
		public final Event event;
		public final EventType type;
		public Object data;
		private List<Object> moreData;
		/**
		 * Transferred back to the event; once false the event's doit stays false.
		 */
		public boolean doit = true;
		/**
		 * Set by the listener to request that a toggle setting is remembered;
		 * transferred back to the event for same thread listeners.
		 */
		public boolean rememberToggle;

		public Notification(final Listener listener, final Event event) {
			this.listener = listener;
			this.event = event;
			type = event.type;
			data = event.data;
		}

		/**
		 * Events without data are ignored. The first merge seeds the list with the original data
		 * and duplicates by equals are skipped: data A, then B, A, C gives [A, B, C] with last
		 * data C.
		 */
		public void add(final Event event) {
			if (event.data == null)
				return;
			if (moreData == null) {
				moreData = new ArrayList<>();
				moreData.add(data);
			}
			if (!moreData.contains(event.data))
				moreData.add(event.data);
		}

		public Object getLastData() {
			if (moreData == null)
				return data;
			return moreData.get(moreData.size() - 1);
		}

		public boolean hasMoreData() {
			if (moreData != null)
				return true;
			return false;
		}

		public List<Object> getAllData() {
			// With merged data the original value is included even when null; without it, null
			// data gives an empty list.
			List<Object> list = new ArrayList<>();
			if (moreData != null) {
				for (Object element : moreData)
					list.add(element);
			} else if (data != null) {
				list.add(data);
			}
			return list;
		}

		@Override
		public void execute() {
			// The cache entry is dropped before handling, so events arriving while the listener
			// runs start a new delayed notification instead of merging into data already being
			// read.
			synchronized (listener) {
				cache.remove(listener);
			}
			listener.handleEvent(this);
			// Only doit is transferred back for asynchronous runs, and possibly after notify has
			// returned.
			event.doit &= doit;
		}
	}

	public static void printAllListeners() {
		MapOfLists<EventType, Listener> listeners = getDefault().listeners;
		int total = 0;
		for (EventType type : listeners.keySet()) {
			List<Listener> list = listeners.getElements(type);
			System.out.println(list.size() + "\t" + type.createdBy);
			for (Listener listener : list)
				System.out.println("\t\t" + listener.getName() + "\t" + listener.getOwner());
			total += list.size();
		}
		System.out.println(total + " total listeners ----------------------------------");
	}

}
