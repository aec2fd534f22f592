/*
 * Wraps a Property so that setValue is handed to FXRunner.run, while invalidations of the target
 * are re-fired to this wrapper's listeners through FXRunner.runLater. Reads, binding and
 * bidirectional binding go straight to the target. One FxInvalidater is attached to the target
 * while at least one listener is registered here, and it is detached when the last one is removed.
 */
package de.evbenia.core.bindings;

import de.evbenia.core.bindings.fxfix.ExpressionHelper;
import de.evbenia.core.jobs.FXRunner;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class FxProperty<T> implements Property<T> {
	private Property<T> target;
	/**
	 * Null when no listener is registered here; the removeListener methods use that to detach the
	 * invalidater.
	 */
	private ExpressionHelper<T> helper = null;
	private FxInvalidater invalidater;
	
	public FxProperty(Property<T> target) {
		this.target = target;	
	}

	@Override
	public Object getBean() {
		return target.getBean();
	}

	@Override
	public String getName() {
		return target.getName();
	}

	@Override
	public T getValue() {
		return target.getValue();
	}

	@Override
	public void bind(ObservableValue<? extends T> observable) {
		target.bind(observable);
	}

	@Override
	public void unbind() {
		target.unbind();
	}

	@Override
	public boolean isBound() {
		return target.isBound();
	}

	@Override
	public void bindBidirectional(Property<T> other) {
		target.bindBidirectional(other);
	}

	@Override
	public void unbindBidirectional(Property<T> other) {
		target.unbindBidirectional(other);
	}

	@Override
	public void setValue(T value) {
		FXRunner.run(() -> target.setValue(value));
	}

	@Override
	public void addListener(InvalidationListener listener) {
		// Passing this makes listeners receive the wrapper, not the target, as the observable.
		this.helper = ExpressionHelper.addListener(this.helper, this, listener);
		
		if(this.invalidater == null) {
			this.invalidater = new FxInvalidater();
			this.target.addListener(invalidater);
		}
	}

	@Override
	public void removeListener(InvalidationListener listener) {
		this.helper = ExpressionHelper.removeListener(this.helper, listener);
		
		if(this.helper == null && this.invalidater != null) {
			this.target.removeListener(this.invalidater);
			this.invalidater = null;
		}
	}

	@Override
	public void addListener(ChangeListener<? super T> listener) {
		this.helper = ExpressionHelper.addListener(this.helper, this, listener);

		if(this.invalidater == null) {
			this.invalidater = new FxInvalidater();
			this.target.addListener(invalidater);
		}
	}

	@Override
	public void removeListener(ChangeListener<? super T> listener) {
		this.helper = ExpressionHelper.removeListener(this.helper, listener);
		
		if(this.helper == null && this.invalidater != null) {
			this.target.removeListener(this.invalidater);
			this.invalidater = null;
		}
	}

	/**
	 * Forwards invalidations of the target to the registered listeners on the UI thread.
	 *
	 */
	public class FxInvalidater implements InvalidationListener {
		@Override
		public void invalidated(Observable observable) {
			// Each target invalidation schedules its own event, and the helper is read when the
			// task runs; getValue then returns the target's value at that time.
			FXRunner.runLater(() -> ExpressionHelper.fireValueChangedEvent(helper));
		}
	}
}
