/*
 * Registers JavaFX listeners and invokes them once at once against the current state, so a
 * listener sees existing content as if it had just changed. Each overload first removes the
 * listener, so calling it twice leaves a single registration. Lists receive one synthetic change
 * spanning the whole list, sets one synthetic add per element.
 */
package de.evbenia.core.bindings;

import java.util.Collections;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;

public class BindUtils {
	
	public static void addAndRunListener(Observable o, InvalidationListener listener) {
		o.removeListener(listener);
		o.addListener(listener);

		listener.invalidated(o);
	}
	
	public static <E> void addAndRunListener(ObservableValue<E> o, ChangeListener<E> listener) {
		o.removeListener(listener);
		o.addListener(listener);
		
		E value = o.getValue(); 

		// The old value is passed as null, so the listener cannot tell this first run from a real
		// change coming from null.
		listener.changed(o, null, value);
	}
	
	public static <E> void addAndRunListener(ObservableList<E> o, ListChangeListener<E> listener) {
		o.removeListener(listener);
		o.addListener(listener);
		
		runListener(o, listener);
	}
	

	/**
	 * Notifies the listener once with a single change covering the whole list.
	 * 
	 * @param o
	 * @param listener
	 */
	public static <E> void runListener(ObservableList<E> o, ListChangeListener<E> listener) {
		
		ListChangeListener.Change<E> ch = new ListChangeListener.Change<E>(o) {
			int i = 0;
			@Override
			public boolean next() {
				// Returns true on the first call only, so the listener walks exactly one change;
				// reset leaves the counter untouched.
				if(i++<1) {
					return true;
				}
				
				return false;
			}

			@Override
			public void reset() {				
			}

			@Override
			public int getFrom() {
				return 0;
			}

			@Override
			public int getTo() {
				// With no removed elements and an empty permutation, the range 0 to size reads as
				// an addition of the whole list; for an empty list the range is empty.
				return o.size();
			}

			@Override
			public List<E> getRemoved() {
				return Collections.emptyList();
			}

			@Override
			protected int[] getPermutation() {
				return new int[] {};
			}
		};

		listener.onChanged(ch);
	}

	public static <E> void addAndRunListener(ObservableSet<E> o, SetChangeListener<E> listener) {
		o.removeListener(listener);
		o.addListener(listener);
		
		runListener(o, listener);
	}

	/**
	 * Notifies the listener with an "added" change for every element of the set.
	 * 
	 * @param o
	 * @param listener
	 */
	private static <E> void runListener(ObservableSet<E> o, SetChangeListener<E> listener) {
		// An empty set triggers no call at all.
		for(E e : o) {
			SetChangeListener.Change<E> ch = new SetChangeListener.Change<E>(o) {
				
				@Override public boolean wasAdded() {
					return true;
				}

				@Override public boolean wasRemoved() {
					return false;
				}

				@Override public E getElementAdded() {
					return e;
				}

				@Override public E getElementRemoved() {
					return null;
				}

			};
			
			listener.onChanged(ch);
		}
	}
	
}
