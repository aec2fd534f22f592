package de.evbenia.core.ui.menu.control;

import de.evbenia.core.bindings.TransactionalList;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;

/**
 * List wrapper for {@link MenuEntry} elements. Note that this implementation can update the provided list contents while previous
 * observable list state changes from other elements in the UI are evaluated. The use of the <code>IEntryProvider.Stub</code> or of
 * simple ObservableList implementations is possible, but should be permitted only if the list is not altered while another change
 * has not been finished.
 *
 */
public class MenuEntryContainer implements IEntryProvider {
	/** the wrapped list */
	private ObservableList<MenuEntry> entries = null;
	/** if {@link #getElements()} is empty */
	private BooleanProperty empty = new SimpleBooleanProperty(true);
	/** can be used to reference an {@link MenuEntry} e.g. with toggle buttons. */
	public int refIndex = -1;
	
	public MenuEntryContainer() {}
	
	/**
	 * Returns an observable list with the wrapped elements.
	 * @return
	 */
	@Override
	public ObservableList<MenuEntry> getElements() {
		if (entries==null) {
			entries = new TransactionalList<>();
			// Keeps empty in step with the list. Before the list exists, empty stays true.
			entries.addListener((Observable o) -> empty.set(entries.isEmpty()));
		}
		return entries;
	}
	
	@Override
	public BooleanProperty empty() {
		return empty;
	}
	
	public MenuEntry getRefElement() {
		// Null while refIndex is -1 or past the end.
		return refIndex>=0 && refIndex < getElements().size() ? getElements().get(refIndex) : null;
	}

	/**
	 * Adds the given element; <code>null</code> is ignored.
	 * @param element
	 */
	public synchronized void addElement (MenuEntry element) {
		// Nulls are ignored. An index out of range fails as in List.
		if (element!=null) getElements().add(element);
	}
	
	public synchronized void addElement (int index, MenuEntry element) {
		if (element!=null) getElements().add(index, element);
	}
	
	public synchronized void replaceElement (int index, MenuEntry element) {
		if (element!=null) getElements().set(index, element);
	}
	
	public synchronized void addAll (List<? extends MenuEntry> others) {
		// Null elements are dropped before adding. A null list throws.
		getElements().addAll(others.stream().filter(e->e!=null).collect(Collectors.toList()));
	}
	
	public synchronized void addAll (MenuEntryContainer cont) {
		addAll(cont.getElements());
	}
	
	public synchronized MenuEntry pop () {
		// Removes the head. Returns null when the list is empty or was never created.
		return entries!=null && !entries.isEmpty() ? entries.remove(0) : null;
	}
	
	public synchronized void clear() {
		if (entries!=null) entries.clear();
	}

	public synchronized void sort() {
		// Sorts by label, ignoring case, through MenuEntry.compareTo. Does nothing before the list
		// exists.
		if (entries!=null) Collections.sort(entries);
	}

	public synchronized void reverse() {
		if (entries!=null) Collections.reverse(entries);
	}
	
}
