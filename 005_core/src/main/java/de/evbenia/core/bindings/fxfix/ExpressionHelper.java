package de.evbenia.core.bindings.fxfix;

import java.util.Arrays;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Holds the invalidation and change listeners of an observable value and notifies them. A helper
 * exists only while at least one listener is registered; the static methods take and return the
 * current helper (null when there is none).
 *
 * Listeners added or removed during a notification take effect with the next notification.
 *
 * @param <T> the type of the observed value
 */
public class ExpressionHelper<T> {

	private final ObservableValue<T> observable;

	private InvalidationListener[] invalidationListeners = new InvalidationListener[0];

	private ChangeListener<? super T>[] changeListeners = newChangeListeners(0);

	/** the value last reported to the change listeners */
	private T currentValue;

	private ExpressionHelper(ObservableValue<T> observable) {
		this.observable = observable;
	}

	@SuppressWarnings("unchecked")
	private static <T> ChangeListener<? super T>[] newChangeListeners(int size) {
		return new ChangeListener[size];
	}

	public static <T> ExpressionHelper<T> addListener(ExpressionHelper<T> helper, ObservableValue<T> observable,
			InvalidationListener listener) {
		if (observable == null || listener == null) {
			throw new NullPointerException();
		}
		if (helper == null) {
			helper = new ExpressionHelper<>(observable);
		}
		helper.invalidationListeners = Arrays.copyOf(helper.invalidationListeners, helper.invalidationListeners.length + 1);
		helper.invalidationListeners[helper.invalidationListeners.length - 1] = listener;
		return helper;
	}

	public static <T> ExpressionHelper<T> removeListener(ExpressionHelper<T> helper, InvalidationListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		if (helper != null) {
			helper.invalidationListeners = remove(helper.invalidationListeners, listener);
			return helper.isEmpty() ? null : helper;
		}
		return null;
	}

	public static <T> ExpressionHelper<T> addListener(ExpressionHelper<T> helper, ObservableValue<T> observable,
			ChangeListener<? super T> listener) {
		if (observable == null || listener == null) {
			throw new NullPointerException();
		}
		if (helper == null) {
			helper = new ExpressionHelper<>(observable);
		}
		// The first change listener starts from the current value, so its first event has the
		// right old value.
		if (helper.changeListeners.length == 0) {
			helper.currentValue = observable.getValue();
		}
		helper.changeListeners = Arrays.copyOf(helper.changeListeners, helper.changeListeners.length + 1);
		helper.changeListeners[helper.changeListeners.length - 1] = listener;
		return helper;
	}

	public static <T> ExpressionHelper<T> removeListener(ExpressionHelper<T> helper, ChangeListener<? super T> listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		if (helper != null) {
			helper.changeListeners = remove(helper.changeListeners, listener);
			if (helper.changeListeners.length == 0) {
				helper.currentValue = null;
			}
			return helper.isEmpty() ? null : helper;
		}
		return null;
	}

	/**
	 * Notifies all invalidation listeners and, if the value differs (by equals) from the one last
	 * reported, all change listeners. Does nothing for a null helper.
	 *
	 * @param helper the current helper of the observable
	 */
	public static <T> void fireValueChangedEvent(ExpressionHelper<T> helper) {
		if (helper != null) {
			helper.fireValueChangedEvent();
		}
	}

	private void fireValueChangedEvent() {
		final InvalidationListener[] invalidations = invalidationListeners;
		final ChangeListener<? super T>[] changes = changeListeners;

		for (final InvalidationListener listener : invalidations) {
			try {
				listener.invalidated(observable);
			} catch (final Exception e) {
				handle(e);
			}
		}
		if (changes.length > 0) {
			final T oldValue = currentValue;
			currentValue = observable.getValue();
			final boolean changed = currentValue == null ? oldValue != null : !currentValue.equals(oldValue);
			if (changed) {
				for (final ChangeListener<? super T> listener : changes) {
					try {
						listener.changed(observable, oldValue, currentValue);
					} catch (final Exception e) {
						handle(e);
					}
				}
			}
		}
	}

	private boolean isEmpty() {
		return invalidationListeners.length == 0 && changeListeners.length == 0;
	}

	/**
	 * A failing listener does not keep the others from being notified.
	 */
	static void handle(Exception e) {
		final Thread thread = Thread.currentThread();
		thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
	}

	/**
	 * Copy without the first element equal to the given one.
	 */
	static <L> L[] remove(L[] listeners, Object listener) {
		for (int i = 0; i < listeners.length; i++) {
			if (listener.equals(listeners[i])) {
				final L[] result = Arrays.copyOf(listeners, listeners.length - 1);
				System.arraycopy(listeners, i + 1, result, i, listeners.length - i - 1);
				return result;
			}
		}
		return listeners;
	}
}
