package de.evbenia.core.ui.menu.control;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.JobContext;

import javafx.beans.binding.BooleanExpression;
import javafx.collections.ObservableList;

/**
 * Interface marker for elements that are able to deliver menu entries (possible dynamically).
 *
 */
public interface IEntryProvider {

	ObservableList<? extends MenuEntry> getElements ();

	/**
	 * True while there are no elements. MenuEntry negates it to drive its enabled state and
	 * hasSubEntries. A null return leaves both untouched.
	 */
	BooleanExpression empty ();
	
	/**
	 * Called by MenuEntry each time it takes this provider from a command class's static field.
	 */
	default void initialize() {}

	/**
	 * Receives the entry's current context, which may be null.
	 */
	default void updateElements(JobContext context) {}
	
	/**
	 * Simple stub for easier use.
	 *
	 * @param <E> an own inner type extending element
	 */
	public static class Stub<E extends MenuEntry> implements IEntryProvider {
	    protected final TransactionalList<E> entries = new TransactionalList<>();
		@Override
		public ObservableList<E> getElements() { return entries; }
		@Override
		public BooleanExpression empty() { return entries.empty(); }
	}
}
