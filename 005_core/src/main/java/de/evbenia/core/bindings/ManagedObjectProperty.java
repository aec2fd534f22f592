/*
 * Holds a managed element and exposes it as the property value only while the element's deleted
 * flag is false, and as null otherwise. Setting a new element moves the deleted listener and every
 * registered per-property invalidation listener from the old element to the new one. Listeners
 * added through addPropertyInvalidationListener are kept in a map keyed by their provider
 * function, so they are reattached on each later set.
 */
package de.evbenia.core.bindings;

import de.evbenia.core.commands.elements.IManaged;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class ManagedObjectProperty<T extends IManaged> extends SimpleObjectProperty<T>{

	private T element;

	ChangeListener<Boolean> delListener = 
			(observable, oldValue, deleted) -> 
			onDeletedChanged(observable, oldValue, deleted);

	Map<Function<T, Observable>, InvalidationListener> listeners = new HashMap<Function<T,Observable>,InvalidationListener>();
	
	@Override
	public void set(final T element) {
		// Setting the same instance again is ignored, so no listener is attached twice.
		if(this.element != element){
			if(this.element != null) {
				this.element.deletedProp().removeListener(delListener);
				for(final Function<T, Observable> prop: listeners.keySet()) {
					prop.apply(this.element).removeListener(listeners.get(prop));
				}
			}
			this.element = element;
			if(element != null) {
				BindUtils.addAndRunListener(element.deletedProp(),delListener);
				for(final Function<T, Observable> prop: listeners.keySet()) {
					BindUtils.addAndRunListener(prop.apply(this.element),listeners.get(prop));
				}
			}else super.set(null);
		}
	}

	public void addPropertyInvalidationListener(final Function<T,Observable> propProvider, final InvalidationListener listener) {
		this.listeners.put(propProvider, listener);
		if(this.element != null) {
			final Observable prop = propProvider.apply(element);
			BindUtils.addAndRunListener(prop,listener);
		}
	}

	private void onDeletedChanged(@SuppressWarnings("rawtypes") final ObservableValue observable, final Boolean oldValue, final Boolean deleted) {
		// A non-deleted element is shown as the value; a deleted one is hidden as null while the
		// element and its listeners stay held.
		super.set((deleted == false)? element: null);		
	}

}
