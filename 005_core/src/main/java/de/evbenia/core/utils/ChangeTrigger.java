/*
 * Notifies a list of listeners, held strongly or through weak references, each time changed is
 * called, passing the trigger itself so a listener can read its data and count. The index field
 * itr walks the list during a notification and is -1 otherwise, so a nested changed call made by a
 * listener returns null without notifying anyone, and remove() lets the running listener drop
 * itself. changed(true) notifies once and then closes the trigger, after which the add methods do
 * nothing. The add, removeListener and changed methods synchronize on the instance.
 */
package de.evbenia.core.utils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Mini class to trigger listeners on an event.
 */

public class ChangeTrigger<T> {

	@FunctionalInterface
	public static interface Listener<T>{
		void changed(ChangeTrigger<T> t);
	}
	
	private int count;
	private List<Object> listeners = new LinkedList<>();
	private int itr = -1;
	private T data;
	private boolean closed;
	
	public synchronized void addWeakListener( final Listener<T> listener )
	{
		if ( !closed )
		{
			// Removing first keeps a listener in the list once, whether it was held weakly or
			// strongly before, and also prunes cleared weak references.
			removeListener(listener);
			listeners.add(new WeakReference<>(listener));
		}
	}
	
	public synchronized void addListener( final Listener<T> listener )
	{
		if ( !closed )
		{
			removeListener(listener);
			listeners.add(listener);
		}
	}

	public synchronized void removeListener(final Listener<T> listener) {
		Iterator<Object> it = listeners.iterator();
		while ( it.hasNext() )
		{
			Object ref = it.next();
			if ( ref instanceof WeakReference )
				ref = ((WeakReference<?>)ref).get();
			
			if ( ref == null || listener == ref )
				it.remove();
		}
	}
	
	public synchronized T changed( boolean clear )
	{
		try
		{
			// changed() passes null as the data, and the finally block closes and empties the list
			// even if a listener throws.
			return changed();
		}
		finally
		{
			if ( clear )
			{
				closed = true;
				listeners.clear();
			}
		}
	}
	
	public T changed()
	{
		return changed(null);
	}
	
	@SuppressWarnings("unchecked")
	public synchronized T changed(final T data)
	{
		if ( itr >= 0 )
			return null; //recursion prevention!!
		
		synchronized(this)
		{	
			this.data = data;
			++count;
			
			itr = 0;
			while ( itr < listeners.size() )
			{
				Object ref = listeners.get(itr);
				if ( ref instanceof WeakReference )
					ref = ((WeakReference<?>)ref).get();

				if ( ref instanceof Listener )
				{
					((Listener<T>) ref).changed(this);
					// The index advances only after a call; if that listener called remove(), itr
					// was already decremented, so this increment lands on the entry that slid into
					// its place.
					++itr;
				}
				else if ( ref == null )
					listeners.remove(itr);
			}
			itr = -1;
		}
		return this.data;
	}

	public int getCount() {
		return count;
	}

	public synchronized void removeAllListeners() {
		listeners.clear();
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	/**
	 * Only allowed from within a Listener.changed()!!!
	 */
	public void remove() {
		if ( itr >= 0 )
			if ( listeners.remove(itr) != null )
				--itr;
	}
	
}
