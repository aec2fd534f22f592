package de.evbenia.core.bindings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.WeakListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * One-way binding that keeps a target list filled with the reversed content of an observed list.
 *
 */
public class ListReversingBinding<E> implements ListChangeListener<E>, WeakListener{
	
	private final WeakReference<List<E>> targetRef;
	private final WeakReference<ObservableList<? extends E>> observedRef;

	/**
     * Creates a new binding between two lists.
     * This method establishes a one-way binding
     * meaning that values from {@code observed} are reversed and wrapped in the {@code target} list.
     * Both parameters of this binder has to be non-{@code null}.
     * There is a contract between the binding and the two lists:
     * the binding will
     * {@link java.util.List#clear() clear} the {@code target} list before adding any element.
     * 
     * @param targetList
     * 		the {@link List} that will be used to return values
     * @param observedList
     * 		the {@link ObservableList list} that is watched
     * @throws NullPointerException
     * 		if either the {@code target} or the {@code observed} is {@code null}
     */
    public static <E> ListReversingBinding<E> bindContent(
    		final List<E> targetList, 
    		final ObservableList<? extends E> observedList) {
    		
    	checkParameters(targetList, observedList);
    	final ListReversingBinding<E> contentBinding = new ListReversingBinding<>(targetList, observedList);
    	// Initial fill after registration. Example: observed [a,b,c] gives target [c,b,a].
    	updateListContent(targetList, observedList);
    	return contentBinding;
    }
    
    private static void checkParameters(final Object targetList, final Object observedList) {
    	if (targetList == null || observedList == null) {
            throw new NullPointerException("Both parameters must be specified.");
        }
        // Binding a list to itself would make the listener rewrite the observed list from inside
        // its own change event.
        if (targetList == observedList) {
            	throw new IllegalArgumentException("Cannot bind object to itself");
        }
    }
    
    private ListReversingBinding(final List<E> list, final ObservableList<? extends E> observed) {
        this.targetRef = new WeakReference<>(list);
        this.observedRef = new WeakReference<>(observed);
        // The observed list holds this listener strongly. Both lists are held only weakly here, so
        // the binding keeps neither of them alive.
        observed.addListener(this);
    }		
    		
    /**
     * Invoke this method to destroy the binding when necessary. From now on the
     * two lists will not be synchronized.
     * A {@link WeakListener weak listener} will wrap this invocation automatically,
     * but still may be useful in some situations.
     */
    public void unbind() {
        final ObservableList<? extends E> list = observedRef.get();
        if (list != null) {
            list.removeListener(this);
        }
    }
    
    @Override
	public void onChanged(final ListChangeListener.Change<? extends E> change) {
        final List<E> list = this.targetRef.get();
        if (list == null) {
            // Once the target has been collected, the listener detaches from the observed list on
            // the next change.
            change.getList().removeListener(this);
        } else {
            updateListContent(list, change.getList());
        }
    }
    
    private static <E> void updateListContent(final List<E> targetList, final ObservableList<? extends E> observedList) {
        // The reverse is done on a copy, so the observed list itself is never reordered.
        final ArrayList<E> newList = new ArrayList<>(observedList);
        Collections.reverse(newList); // Reverse invocation.
        // An observable target receives a single setAll notification instead of a clear followed
        // by an add.
        if (targetList instanceof ObservableList) {
            ((ObservableList<E>) targetList).setAll(newList);
        } else {
            targetList.clear();
            targetList.addAll(newList);
        }
    }
    
    @Override
	public boolean wasGarbageCollected() {
        // This follows the JavaFX WeakListener contract, so wrappers can drop the listener once
        // the target is gone.
        return this.targetRef.get() == null;
    }

    @Override
	public int hashCode() {
        
    	// Hash and equality follow the target's identity: two bindings to the same target are
    	// equal. After the target is collected, the hash is 0 and the binding equals only itself.
    	final List<E> list = this.targetRef.get();
        return (list == null) ? 0 : list.hashCode();
    }

    @Override
	public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        
        final List<E> thisTarget = this.targetRef.get();
        if (thisTarget == null) {
            return false;
        }
        if (obj instanceof ListReversingBinding<?>) {
        	
            final ListReversingBinding<?> other = (ListReversingBinding<?>) obj;
            final List<?> otherTarget = other.targetRef.get();
            return (thisTarget == otherTarget);
            
        }
        return false;
    }
	
}
