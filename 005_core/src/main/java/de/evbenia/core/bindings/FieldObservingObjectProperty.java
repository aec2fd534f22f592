package de.evbenia.core.bindings;

import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Object property that observes the fields supplied by a function for the current value and
 * fires a value changed event whenever one of those fields is invalidated. When the value is
 * replaced, the listeners are moved from the fields of the old value to the fields of the new value.
 *
 * @param <E>
 */
public class FieldObservingObjectProperty<E> extends SimpleObjectProperty<E> {
	/**
	 * Only one of the two functions is set per constructor. set uses fieldToObserve when it is
	 * non-null, otherwise fieldsToObserve.
	 */
	private Function<E, Observable> fieldToObserve;
	private Function<E, Observable[]> fieldsToObserve;
	
	/**
	 * The same listener instance is added and removed, so removal from the old fields matches the
	 * earlier registration.
	 */
	private final InvalidationListener listener = (o) -> {fireValueChangedEvent(); };   
	
	/**
	 * This constructor uses the fields function to register listeners on the fields of the value.
	 * 
	 * @param fields supplier for notification fields.
	 */
	public FieldObservingObjectProperty(Function<E, Observable[]> fields) {
		super();
		this.fieldsToObserve = fields;
	}
	
	/**
	 * Observes a single field of the value.
	 * 
	 * @param field
	 * @param dummy only distinguishes this constructor
	 */
	public FieldObservingObjectProperty(Function<E,Observable> field, boolean dummy) {
		// No initial value is possible here, so nothing is registered until the first set.
		super();
		this.fieldToObserve = field;
	}

	/**
	 *
	 * @param bean
	 * @param name
	 * @param fields
	 */
	public FieldObservingObjectProperty(Object bean, String name, Function<E, Observable[]> fields) {
		super(bean, name);
		this.fieldsToObserve = fields;
	}

	/**
	 *
	 * @param initialValue
	 * @param fieldsToBeObserve
	 */
	public FieldObservingObjectProperty(E initialValue, Function<E, Observable[]> fieldsToBeObserve) {
		super(initialValue);
		this.fieldsToObserve = fieldsToBeObserve;
		
		if(initialValue!=null){
			for(Observable o: fieldsToBeObserve.apply(initialValue)) {
				o.addListener(this.listener);
			} 
		}
	}

	/**
	 *
	 * @param bean
	 * @param name
	 * @param initialValue
	 * @param fields
	 */
	public FieldObservingObjectProperty(Object bean, String name, E initialValue, Function<E, Observable[]> fields) {
		super(bean, name, initialValue);
		this.fieldsToObserve = fields;
		
		if(initialValue!=null){
			for(Observable o: fields.apply(initialValue)) {
				o.addListener(this.listener);
			} 
		}
	}

	/**
	 * Sets the new value and moves the field listeners from the old value to the new one.
	 */
	@Override
	public void set(E newV) {
		E oldE = this.get();
		
		// Reference comparison: setting the same instance does nothing, not even an event. An
		// equal but distinct object still moves the listeners.
		if(newV!=oldE) {
			if(oldE!=null) {
				/*
				 * remove listeners on old value
				 */
				if(this.fieldToObserve==null) {
					// The function is applied again to the old value. It must return the same
					// observables it returned at registration, or those keep the listener.
					for(Observable o : this.fieldsToObserve.apply(oldE)) {
						o.removeListener(this.listener);
					}
				} else {
					this.fieldToObserve.apply(oldE).removeListener(this.listener);					
				}
			}
			
			// The change event fires before the new value's fields are observed.
			super.set(newV);
			
			if(newV!=null) {
				if(this.fieldToObserve==null) {
					/*
					 * register to new value
					 */
					for(Observable o : this.fieldsToObserve.apply(newV)) {
						o.addListener(this.listener);
					}
				} else {
					this.fieldToObserve.apply(newV).addListener(this.listener);
				}
			}
		}		
	}
}
