/*
 * Keeps listeners in a circular, doubly linked chain of weak references around a sentinel head, so
 * a listener the queue alone still reaches can be collected. A weak map from listener to link
 * serves lookups. Iterators register themselves so that unlinking during a fire moves them back
 * instead of stranding them. fire walks the chain and notifies each listener in one of three ways:
 * on the calling thread, in a new thread at once, or after a delay, with data merged into a
 * notification still pending. Chain changes lock the static dummy object.
 */
package de.evbenia.core.notification;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.Logger;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ListenerQueue
{
    private static final boolean DEBUG = false;

    /**
     * Skips and unlinks links whose listener was collected. The iterator stays in runningIterators
     * until it reaches head.
     */
    private class ChainIterator implements Iterator<IEventListener>
    {
        private ChainLink index;
        private Object nextEntry;

        private ChainIterator()
        {
            index = head;
            nextEntry = null;
        }

        @Override
        public boolean hasNext()
        {
            synchronized (dummy)
            {
                nextEntry = null;
                while (nextEntry == null)
                {
                    ChainLink nextIndex = index.next;
                    // Reaching head again marks the end: the iterator deregisters and hasNext
                    // answers false.
                    if (nextIndex == head)
                    {
                        runningIterators.remove(this);
                        break;
                    }
                    nextEntry = nextIndex.get();
                    if (nextEntry == null)
                    {
                        // remove this element from the list
                        nextIndex.remove();
                        containedElements.remove(nextEntry);
                    }
                }
                return nextEntry != null;
            }
        }

        @Override
        public IEventListener next()
        {
            synchronized (dummy)
            {
                // Recomputes the following entry and returns null at the end, which is what stops
                // fire's loop.
                hasNext();
                index = index.next;

                return (IEventListener) nextEntry;
            }
        }

        @Override
        public void remove()
        {
            // Unlinks the link last returned; ChainLink.remove then steps this iterator back to
            // its predecessor, so the following next lands on the link after it.
            if (index != head)
            {
                final ChainLink removed = index;
                removed.remove();
                containedElements.remove(removed.get());
            }
        }

    }

    /**
     * A link whose prev and next point to itself is detached. When its listener is collected, the
     * link is queued on collectedLinks for cleanup.
     */
    private class ChainLink extends WeakReference<Object>
    {
        ChainLink prev = this;
        ChainLink next = this;

        public ChainLink(final Object o, final ReferenceQueue<Object> queue)
        {
            super(o, queue);
        }

        public void insert(final ChainLink where)
        {
            synchronized (dummy)
            {
                prev = where;
                next = where.next;
                where.next = this;
                next.prev = this;
                containedElements.put((IEventListener) get(), this);
            }
        }

        public void remove()
        {
            synchronized (dummy)
            {
                // An iterator standing on this link moves to the previous one, so its next step
                // skips the removed link instead of following a self-link.
                for (ChainIterator it : runningIterators)
                {
                    if (this == it.index && it.index != head)
                    {
                        it.index = it.index.prev;
                    }
                }
                prev.next = next;
                next.prev = prev;
                next = this;
                prev = this;
            }
        }

        @Override
        public String toString()
        {
            final Object o = get();
            return "ChainLink@" + hashCode() + " -> " + ((o != null) ? o.toString() : "null"); //$NON-NLS-2$
        }
    }

    Set<ChainIterator> runningIterators = new HashSet<>();

    /**
     * Weak keys let entries vanish with their listeners; the chain drops the matching links later,
     * during cleanup or iteration.
     */
    WeakHashMap<IEventListener, ChainLink> containedElements = new WeakHashMap<>();

    final ReferenceQueue<Object> collectedLinks = new ReferenceQueue<>();

    /**
     * Static, so every queue shares this one lock; head wraps it, which keeps head from ever being
     * collected.
     */
    private static Object dummy = new Object();

    private ChainLink head = new ChainLink(dummy, collectedLinks);

    /**
     * Holds at most one pending delayed Notification per listener, so notifications that arrive
     * before it runs can be merged into it.
     */
    private final Map<IEventListener, Notification> cache = new HashMap<>();

    public boolean hasListeners()
    {
        cleanup();
        if (containedElements.size() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Only the added listener is notified, with its own event, and it is notified even if it was
     * already present.
     */
    public EventResult addAndRunListener(final IEventListener listener, final Object data)
    {
        addListener(listener);
        final EventResult event = new EventResult(data);
        notifyListener(listener, event);
        return event;
    }

    public synchronized void addAsFirstListener(final IEventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        cleanup();
        // A listener that is already present moves to the front, so it is still notified before
        // those added since (e.g. a word before the message naming it). One that is first already
        // stays, which keeps a fire that is standing on it from starting over.
        final ChainLink link = containedElements.get(listener);
        if (link == null)
        {
            new ChainLink(listener, collectedLinks).insert(head);
        }
        else if (head.next != link)
        {
            link.remove();
            link.insert(head);
        }
    }

    /**
     * Inserts before head, at the end of the chain, so listeners are notified in the order they
     * were added; a listener already present keeps its place.
     */
    public synchronized void addListener(final IEventListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (containedElements.containsKey(listener))
        {
            return;
        }
        cleanup();
        new ChainLink(listener, collectedLinks).insert(head.prev);
    }

    public void remove(final IEventListener listener)
    {
        synchronized (dummy)
        {
            ChainLink entry = containedElements.remove(listener);
            if (entry == null)
            {
                // not in the map, search the chain
                entry = head.next;
                // The walk unlinks cleared links on the way and stops after the matching one, or
                // when the following link is itself detached and cannot lead back to head.
                while (entry != head)
                {
                    final Object other = entry.get();
                    final ChainLink following = entry.next;
                    if (other == null || other == listener)
                    {
                        entry.remove();
                        if (other != null)
                        {
                            break;
                        }
                        if (following.next == following)
                        {
                            break;
                        }
                    }
                    entry = following;
                }
                return;
            }
            // remove the element unless it is already unlinked
            if (entry.next != entry)
            {
                entry.remove();
            }
        }
    }

    public boolean contains(final IEventListener key)
    {
        return containedElements.containsKey(key);
    }

    public void cleanup()
    {
        synchronized (dummy)
        {
            int count = 0;
            containedElements.size();
            ChainLink entry;
            while ((entry = (ChainLink) collectedLinks.poll()) != null)
            {
                entry.remove();
            }
        }
    }

    int itCount = 0;

    ChainIterator iterator()
    {
        ChainIterator it = new ChainIterator();
        synchronized (dummy)
        {
            runningIterators.add(it);
        }
        return it;
    }

    public EventResult fire()
    {
        return fire(null);
    }

    public EventResult fire(final Object data)
    {
        final EventResult event = new EventResult(data);
        final Iterator<IEventListener> it = iterator();
        IEventListener listener = null;
        while ((listener = it.next()) != null)
        {
            // One-time listeners are unlinked before they are notified, so a fire started inside
            // their handler does not reach them again.
            if (listener.isOneTime())
            {
                it.remove();
            }
            notifyListener(listener, event);
        }
        // Same-thread non-UI listeners have run by now; threaded or delayed ones may still change
        // this event later.
        return event;
    }

    private void notifyListener(final IEventListener listener, final EventResult event)
    {
        try
        {
            if (listener.isSameThread())
            {
                informListener(listener, event);
                return;
            }
            final Notification command = new Notification(listener, event);
            // A zero delay starts a thread at once and bypasses the cache, so these notifications
            // are never merged.
            if (listener.getDelay() == 0)
            {
                ExecutionEngine.runInNewThread(command);
                return;
            }
            // Locking the cache keeps this check-and-put from interleaving with the cache
            // removal in Notification.run.
            synchronized (cache)
            {
                // a notification arriving while a delayed one is still pending is merged into the pending event
                Notification candidate = cache.get(listener);
                // Example: fire(A) caches a Notification for event A; fire(B), arriving while that
                // one is still pending, merges into it, so the listener runs once and getAllData
                // gives [A, B].
                if (candidate != null)
                {
                    candidate.event.addMoreData(event);
                    return;
                }
                cache.put(listener, command);
            }
            ExecutionEngine.runInNewThread(listener.getDelay(), command);
        }
        catch (final Throwable e)
        {
            // Failures while scheduling, or from a same-thread handler, are logged instead of
            // reaching the caller, so fire goes on to the next listener.
            Logger.logInternalError(this, "Problem during execution of a notification: listener: " + listener, e); //$NON-NLS-1$
            return;
        }
    }

    private void informListener(final IEventListener listener, final EventResult event)
    {
        if (listener.isUIListener())
        {
            if (listener.getDelay() == 0)
            {
                FXRunner.run(() -> listener.handleEvent(event));
            }
            else
            {
                FXRunner.runLater(() -> listener.handleEvent(event));
            }
        }
        else
        {
            listener.handleEvent(event);
        }
    }

    private class Notification implements Runnable
    {
        private final IEventListener listener;
        private final EventResult event;

        public Notification(final IEventListener listener, final EventResult event)
        {
            this.listener = listener;
            this.event = event;
        }

        @Override
        public void run()
        {
            synchronized (cache)
            {
                // Removed before the handler runs, so a notification arriving during handleEvent
                // schedules a new run instead of merging into an event already being handled.
                cache.remove(listener);
            }
            informListener(listener, event);
        }
    }

}
