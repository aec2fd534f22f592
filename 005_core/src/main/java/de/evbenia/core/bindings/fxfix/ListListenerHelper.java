package de.evbenia.core.bindings.fxfix;

import java.util.Arrays;

import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ListChangeListener.Change;

/**
 * Holds the invalidation and list change listeners of an observable list and notifies them. A
 * helper exists only while at least one listener is registered; the static methods take and return
 * the current helper (null when there is none).
 *
 * Listeners added or removed during a notification take effect with the next notification.
 *
 * @param <E> the element type of the observed list
 */
public class ListListenerHelper<E> {

	private InvalidationListener[] invalidationListeners = new InvalidationListener[0];

	private ListChangeListener<? super E>[] changeListeners = newChangeListeners(0);

	@SuppressWarnings("unchecked")
	private static <E> ListChangeListener<? super E>[] newChangeListeners(int size) {
		return new ListChangeListener[size];
	}

	public static <E> ListListenerHelper<E> addListener(ListListenerHelper<E> helper, InvalidationListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		if (helper == null) {
			helper = new ListListenerHelper<>();
		}
		helper.invalidationListeners = Arrays.copyOf(helper.invalidationListeners, helper.invalidationListeners.length + 1);
		helper.invalidationListeners[helper.invalidationListeners.length - 1] = listener;
		return helper;
	}

	public static <E> ListListenerHelper<E> removeListener(ListListenerHelper<E> helper, InvalidationListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		if (helper != null) {
			helper.invalidationListeners = ExpressionHelper.remove(helper.invalidationListeners, listener);
			return helper.isEmpty() ? null : helper;
		}
		return null;
	}

	public static <E> ListListenerHelper<E> addListener(ListListenerHelper<E> helper, ListChangeListener<? super E> listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		if (helper == null) {
			helper = new ListListenerHelper<>();
		}
		helper.changeListeners = Arrays.copyOf(helper.changeListeners, helper.changeListeners.length + 1);
		helper.changeListeners[helper.changeListeners.length - 1] = listener;
		return helper;
	}

	public static <E> ListListenerHelper<E> removeListener(ListListenerHelper<E> helper, ListChangeListener<? super E> listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		if (helper != null) {
			helper.changeListeners = ExpressionHelper.remove(helper.changeListeners, listener);
			return helper.isEmpty() ? null : helper;
		}
		return null;
	}

	/**
	 * Notifies all invalidation listeners with the change's list and then all change listeners
	 * with the change, reset before each of them. Does nothing for a null helper.
	 *
	 * @param helper the current helper of the list
	 * @param change the change to report
	 */
	public static <E> void fireValueChangedEvent(ListListenerHelper<E> helper, Change<? extends E> change) {
		if (helper != null) {
			helper.fireValueChangedEvent(change);
		}
	}

	@SuppressWarnings("unchecked")
	private void fireValueChangedEvent(Change<? extends E> change) {
		final InvalidationListener[] invalidations = invalidationListeners;
		final ListChangeListener<? super E>[] changes = changeListeners;

		for (final InvalidationListener listener : invalidations) {
			try {
				listener.invalidated(change.getList());
			} catch (final Exception e) {
				ExpressionHelper.handle(e);
			}
		}
		for (final ListChangeListener<? super E> listener : changes) {
			change.reset();
			try {
				((ListChangeListener<E>) listener).onChanged((Change<E>) change);
			} catch (final Exception e) {
				ExpressionHelper.handle(e);
			}
		}
	}

	private boolean isEmpty() {
		return invalidationListeners.length == 0 && changeListeners.length == 0;
	}
}
