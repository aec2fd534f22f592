/*
 * Exposes an observable value as an ObjectExpression whose get reads the target, and re-fires each
 * target invalidation to its own listeners via FXRunner.runLater. One Observer is attached to the
 * target from the first listener until the last one is removed.
 */
package de.evbenia.core.bindings;

import de.evbenia.core.bindings.fxfix.ExpressionHelper;
import de.evbenia.core.jobs.FXRunner;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.ObjectExpression;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Wraps an observable value and notifies its listeners on the UI thread.
 *
 * @param <T>
 */
public class FxWrapper<T> extends ObjectExpression<T> {
	private ObservableValue<T> target;
	private ExpressionHelper<T> helper = null;
	/**
	 * Non-null exactly while attached to the target.
	 */
	private Observer observer;
	
	/**
	 * 
	 * @param target
	 */
	public FxWrapper(ObservableValue<T> target) {
		this.target = target;	
	}

	@Override
	public void addListener(InvalidationListener listener) {
		this.helper = ExpressionHelper.addListener(this.helper, this, listener);
		
		if(this.observer == null) {
			observer = new Observer();
			target.addListener(observer);
		}
	}

	@Override
	public void removeListener(InvalidationListener listener) {
		this.helper = ExpressionHelper.removeListener(this.helper, listener);
		
		if(this.helper == null && observer != null) {
			target.removeListener(observer);
			observer = null;
		}
	}

	@Override
	public void addListener(ChangeListener<? super T> listener) {
		this.helper = ExpressionHelper.addListener(this.helper, this, listener);
		
		if(this.observer == null) {
			observer = new Observer();
			target.addListener(observer);
		}
	}

	@Override
	public void removeListener(ChangeListener<? super T> listener) {
		this.helper = ExpressionHelper.removeListener(this.helper, listener);
		
		if(this.helper == null && observer != null) {
			target.removeListener(observer);
			observer = null;
		}
	}

	/**
	 * Reads the target directly, so between an invalidation and the deferred event the new value
	 * is already visible.
	 */
	@Override public T get() {
		return target.getValue();
	}
	
	/**
	 * Forwards invalidations of the target to the registered listeners on the UI thread.
	 *
	 */
	private class Observer implements InvalidationListener {
		@Override
		public void invalidated(Observable observable) {
			// The helper is read when the task runs, so listeners removed after the invalidation
			// are not notified.
			FXRunner.runLater(() -> ExpressionHelper.fireValueChangedEvent(helper));
		}
	}
}
