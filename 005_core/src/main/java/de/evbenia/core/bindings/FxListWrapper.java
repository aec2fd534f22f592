/*
 * Presents a list as an ObservableList that forwards every read and write straight to the target
 * list but delivers change notifications through FXRunner.runUIorLater. Listeners registered here
 * are kept in a ListListenerHelper; the first registration attaches a single FxChanger to the
 * target, and removing the last one detaches it, so the target carries at most one listener from
 * this wrapper. The new-element accessors only work when the target is a TransactionalList.
 */
package de.evbenia.core.bindings;

import de.evbenia.core.bindings.fxfix.ListListenerHelper;
import de.evbenia.core.jobs.FXRunner;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * Wrapper class that delegates change callbacks of the wrapped list to the JavaFX thread.
 *
 * @param <E>
 */
public class FxListWrapper<E> extends AbstractList<E> implements ObservableList<E>, INewLineList<E> {
	/**
	 * Receives all mutations; changes made directly on it still reach this wrapper's listeners
	 * through the changer.
	 */
	public final ObservableList<E> targetList;
	
	/**
	 * Holds the wrapper's own listeners; null means none are registered.
	 */
	private ListListenerHelper<E> helper;
	
	/**
	 * Non-null exactly while the changer is registered on the target list.
	 */
	private FxListWrapper<E>.FxChanger changer;
	
	public FxListWrapper(ObservableList<E> list) {
		this.targetList = list;
	}
	
	@Override
	public ObjectProperty<E> newElementProperty() {
		// With assertions disabled, a non-transactional target fails here with a
		// ClassCastException instead.
		assert(this.targetList instanceof TransactionalList);
		return ((TransactionalList) this.targetList).newElementProperty();
	}
	
	@Override
	public E getNewElement() {
		assert(this.targetList instanceof TransactionalList);
		return (E) ((TransactionalList) this.targetList).getNewElement();
	}

	@Override
	public E get(int index) {
		return targetList.get(index);
	}

	@Override
	public int size() {
		return targetList.size();
	}

	@Override
	public E set(int index, E element) {
		return targetList.set(index, element);
	}

	@Override
	public boolean add(E e) {
		return targetList.add(e);
	}

	@Override
	public void add(int index, E element) {
		targetList.add(index, element);
	}

	@Override
	public E remove(int index) {
		return targetList.remove(index);
	}

	@Override
	public int indexOf(Object o) {
		return targetList.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return targetList.lastIndexOf(o);
	}

	@Override
	public void clear() {
		targetList.clear();
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		return targetList.addAll(index, c);
	}

	@Override
	public Iterator<E> iterator() {
		return targetList.iterator();
	}

	@Override
	public ListIterator<E> listIterator() {
		return targetList.listIterator();
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		return targetList.listIterator(index);
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		return targetList.subList(fromIndex, toIndex);
	}

	/**
	 * The ObservableList-specific varargs and range methods are delegated as well, since
	 * AbstractList provides no implementation of them.
	 */
	@Override
	public boolean addAll(E... elements) {
		return targetList.addAll(elements);
	}

	@Override
	public boolean setAll(E... elements) {
		return targetList.setAll(elements);
	}

	@Override
	public boolean setAll(Collection<? extends E> col) {
		return targetList.setAll(col);
	}

	@Override
	public boolean removeAll(E... elements) {
		return targetList.removeAll(elements);
	}

	@Override
	public boolean retainAll(E... elements) {
		return targetList.retainAll(elements);
	}

	@Override
	public void remove(int from, int to) {
		targetList.remove(from, to);
	}

	/**
	 * Equality and hash code come from the target list's content.
	 */
	@Override
	public boolean equals(Object o) {
		return targetList.equals(o);
	}
	
	@Override
	public int hashCode() {
		return targetList.hashCode();
	}
	
	@Override
	public final void addListener(InvalidationListener listener) {
		helper = ListListenerHelper.addListener(helper, listener);
		
		// Only the first listener, of either kind, attaches the changer; later ones are just added
		// to the helper.
		if(changer == null) {
			changer = new FxChanger();
			targetList.addListener(changer);
		}
	}

	@Override
	public final void removeListener(InvalidationListener listener) {
		helper = ListListenerHelper.removeListener(helper, listener);
		
		// The changer is detached only once the helper is empty, that is after every invalidation
		// and list-change listener is gone.
		if(helper == null && changer != null) {
			targetList.removeListener(changer);
			changer = null;
		}
	}

	@Override
	public final void addListener(ListChangeListener<? super E> listener) {
		helper = ListListenerHelper.addListener(helper, listener);
		
		if(changer == null) {
			changer = new FxChanger();
			targetList.addListener(changer);
		}
	}

	@Override
	public final void removeListener(ListChangeListener<? super E> listener) {
		helper = ListListenerHelper.removeListener(helper, listener);
		
		if(helper == null && changer != null) {
			targetList.removeListener(changer);
			changer = null;
		}
	}

	/**
	 * Forwards changes of the target list to the registered listeners on the UI thread.
	 *
	 */
	public class FxChanger implements ListChangeListener<E> {
		@Override
		public void onChanged(Change<? extends E> c) {
			// The helper field is read when the task runs, not when the change occurs, so
			// listeners removed in between are not notified.
			FXRunner.runUIorLater(() -> ListListenerHelper.fireValueChangedEvent(helper, c));
		}
	}
}
