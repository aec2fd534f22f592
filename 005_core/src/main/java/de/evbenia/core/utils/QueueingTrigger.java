package de.evbenia.core.utils;

import de.evbenia.core.jobs.ExecutionEngine;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A QueueingTrigger forwards all data that is send to it to all registered listeners.<br>
 * It manages a data queue with all data that was processed by the object, and for each listener
 * a pointer is stored where it last has been at (and it always continues its work from there).
 * Data at the head of the queue is discarded once all pointers have passed it.<br>
 * The access to the data queue is synchronized. The listeners are called outside of the synchronized block;
 * data that comes in while a listener is still being served is passed on by the same walker.<br>
 * <br>
 * Usage:
 * <pre>
 * QueueingTrigger&lt;MyData&gt; trigger = new QueueingTrigger&lt;MyData&gt;();
 * QueueingTrigger.Listener&lt;MyData&gt; listener = data -&gt; handle( data );
 * trigger.addListener( listener );
 * 
 * trigger.queue( data );
 * 
 * trigger.removeListener( listener );
 * </pre>
 * As you can see, the data is linked to the particular listener, and will therefore be send to the
 * listener as long as it is registered.
 * Please note, that inside the listener {@link Listener#process(Object)}, you may add some routine to start
 * the process on a separate Thread ({@link ExecutionEngine#runInNewThread(Runnable)}).
 *
 * @param <T>
 */
public class QueueingTrigger<T> {

	/** Use this interface to register listeners.<br>
	 * All listeners always receive all data. */
	@FunctionalInterface
	public interface Listener<T> {
		void process(T data);
	}

	/** The list of listeners, managed internally. Use {@link #addListener(Listener)} and {@link #removeListener(Listener)}. */
	List<Listener<T>> isteners = new LinkedList<Listener<T>>();
	/** The queue of all data that is transferred between the listeners (and where the listeners pointers relate to).
	 * Whenever the first ("oldest") element in the queue is no longer needed, it is discarded (and the pointers moved consecutively).
	 * The access to the queue must be synchronized ({@link #queue(Object)} or the run method of the walkers). */
	LinkedList<T> dataQueue = new LinkedList<T>();

	public QueueingTrigger() {
		// nothing to be done
	}

	/** Registers a listener, which will receive all future data send to this queueing trigger.
	 * @param listener the listener to register
	 */
	public synchronized void addListener( Listener<T> listener ) {
		isteners.add( listener );
	}

	/** Unregisters a listener, which will no longer receive any data. Its walker then drops the particular
	 * queue pointer.
	 * @param listener the listener to be unregistered
	 */
	public synchronized void removeListener( Listener<T> listener ) {
		isteners.remove( listener );
	}

	private synchronized boolean isRegistered( Listener<T> listener ) {
		return isteners.contains( listener );
	}

	/** For each listener there will be a walker, which is assigned to the particular listener,
	 * and will be dropped once the listener is no longer registered. */
	private Map<Listener<T>, Runnable> walkers = new HashMap<Listener<T>, Runnable>();
	/** For each listener, a pointer on the queue is written which indicates the position of all data that
	 * has passed */
	private Map<Listener<T>, Integer> pointers = new HashMap<Listener<T>, Integer>();
	
	/** Queues any data to be send to all listeners.<br>
	 * For each listener without a running walker, a walker is started in a new thread, which then passes
	 * all data to the listener.
	 * @param data the data to be queued and passed on
	 */
	public void queue( T data ) {
		// Lock order is dataQueue, then this; walkers and pointers are only read or changed while
		// dataQueue is held.
		synchronized ( dataQueue ) {
			dataQueue.add( data );

			List<Listener<T>> listeners2 = new LinkedList<Listener<T>>();
			synchronized ( this ) {
				// The listener list is copied so the loop does not hold the listener lock.
				listeners2.addAll( isteners );
			}
			for (Listener<T> listener: listeners2) {
				Runnable walker = walkers.get( listener );
				if ( walker == null ) {
					// A new walker starts at the data just added, so it delivers only data
					// its listener has not received yet.
					pointers.put( listener, dataQueue.size() - 1 );
					walkers.put( listener, walker = new Runnable() {
						@Override
						public void run() {
							LinkedList<T> queue2 = new LinkedList<T>();
							while ( true ) {
								T data;
								synchronized ( dataQueue ) {
									// copy all data added since the last walk to a temp list
									int pointer = pointers.get( listener );
									for (int i=pointer; i<dataQueue.size(); i++) {
										queue2.add( dataQueue.get( i ) );
										pointer++;
									}
									pointers.put( listener, pointer );
									
									// remove all data in the queue that is no longer needed because all pointers went further
									int min = Integer.MAX_VALUE;
									// The head is trimmed by the smallest pointer and every
									// pointer shifts by the same amount: with 3 items and pointers
									// A=3, B=1, one item is removed and the pointers become 2 and
									// 0.
									for (Integer ptr: pointers.values()) min = Math.min( min, ptr );
									if ( min <= dataQueue.size() ) {
										for (int i=0; i<min; i++) {
											dataQueue.removeFirst();
											for (Map.Entry<Listener<T>, Integer> e: pointers.entrySet())
												e.setValue( e.getValue()-1 );
										}
									}
									
									// The walker ends and drops its entries when nothing is left
									// or its listener was unregistered; the next queue call then
									// starts a new walker.
									if ( queue2.isEmpty() || ! isRegistered( listener ) ) {
										// de-register listener walk utils because they are no longer needed
										walkers.remove( listener );
										pointers.remove( listener );
										
										return;
									} else
										data = queue2.removeFirst();
								}
								
								// Called outside the lock, so queue can keep adding data while the
								// listener runs.
								try {
									listener.process( data );
								} catch ( RuntimeException e ) {
									synchronized ( dataQueue ) {
										walkers.remove( listener );
										pointers.remove( listener );
									}
									throw e;
								}
							}
						}
					} );
					ExecutionEngine.runInNewThread( walker );
				}
				
			}

		}
		
		
	}
	
}
