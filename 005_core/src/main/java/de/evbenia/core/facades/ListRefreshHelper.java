package de.evbenia.core.facades;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Helper keeping a collection of facades in line with a collection of reference elements.
 *
 * @param <REF> the reference type as base for the update role
 * @param <CLIENT> the client maintaining the facades
 */
public abstract class ListRefreshHelper<REF, CLIENT extends IFacade<REF>>   {

	/**
	 * Replaces the content of clients by the non-null elements of referenceList that pass the test, keeping their
	 * order.
	 *
	 * @param referenceList a list containing the elements to be kept in clients.
	 * @param clients the list to be synchronized with the content of referenceList.
	 * @param test
	 *            additional test (on element) if it is OK to keep
	 * @return true if clients changed; changes in sub-elements are not considered
	 */
	public static <E> boolean synchronize(
			final List<E> referenceList, final List<E> clients, Predicate<E> test) {
		// The old content is copied before clearing so that each new position can be compared with
		// the entry that was there before.
		final List<E> tempClients = new ArrayList<>(clients);
		boolean changed = false;
		clients.clear();
		for (int i = 0; i < referenceList.size(); i++) {
			final E element = referenceList.get(i);
			// A null entry is dropped and always counts as a change, even if nothing else differs.
			if (element == null) {
				changed = true;
			} else if (test.test(element)) {
				// The comparison is by identity, not equals. Example: old [a,b] and reference
				// [a,c] give a change at index 1. An equal but distinct object also counts as a
				// change.
				changed |= i < tempClients.size()
						? tempClients.get(i) != element : true;
				clients.add(element);
			}
		}
		// This catches entries that were only dropped at the end. Example: old [a,b,c] and
		// reference [a,b] match at every checked index but differ in size.
		changed |= clients.size() != tempClients.size();
		return changed;
	}

	/**
	 * Equivalent to {@link #refresh(Collection, Collection)} using array as first parameter.
	 *
	 * @param referenceList
	 *            reference
	 * @param clients
	 *            to renew
	 */
	public void refresh(REF[] referenceList, Collection<CLIENT> clients) {
		refresh(Arrays.asList(referenceList), clients);
	}

	/**
	 * Removes all those elements in clients that do not have a related element in referenceList and adds new facades for
	 * all elements in referenceList that are not yet an element of clients. The difference to
	 * {@link #synchronize(List, List, Predicate) synchronize(List,List,Predicate)}
	 * is that facades are created if necessary and the whole thing is done synchronised.
	 *
	 * @param referenceList
	 *            Displayable
	 * @param clients
	 *            Holder (synchronised)
	 */
	public void refresh(Collection<REF> referenceList, Collection<CLIENT> clients) {
		// Matched elements are removed from this copy, so whatever remains afterwards still needs
		// a new facade.
		final List<REF> tempElements = new ArrayList<>(referenceList);

		synchronized (clients) {
			// The loop iterates a snapshot because clients is modified inside it.
			final List<CLIENT> tempClients = new ArrayList<>(clients);
			for (final CLIENT client : tempClients) {
				if (client != null
						&& tempElements.contains(client.getElement())) {
					// This removes only one equal occurrence. A duplicate in referenceList
					// therefore gets an additional facade.
					tempElements.remove(client.getElement());
					// A rejected client is dropped without notifyRemoved. Its element is also not
					// recreated, because it was already removed from tempElements.
					if (notifyChanged(client)) {
						client.refresh();
					} else {
						clients.remove(client);
					}
				} else {
					clients.remove(client);
					notifyRemoved(client);
				}
			}
			for (final REF element : tempElements) {
				final CLIENT client = createNewFacade(element);
				// createNewFacade may return null to leave an element without a facade.
				if (client != null) {
					client.refresh();
					clients.add(client);
				}
			}
		}
	}

	/**
	 * Rebuilds clients in the order of referenceList. Each element in order is checked if there already exists a client
	 * and refreshed or a new client is created and added.
	 *
	 * @param referenceList
	 *            with new sequence
	 * @param clients
	 *            (synchronised caller)
	 */
	public void refreshWithSequence(List<REF> referenceList, List<CLIENT> clients) {
		final List<REF> tempElements = new ArrayList<>(referenceList);

		synchronized (clients) {
			final List<CLIENT> tempClients = new ArrayList<>(clients);
			// Clients are rebuilt from scratch so their order follows referenceList.
			clients.clear();
			elements: for (final REF element : tempElements) {
				CLIENT client = null;
				for (final Iterator<CLIENT> it = tempClients.iterator(); it.hasNext();) {
					final CLIENT candidate = it.next();
					// Matching is by identity, so an equal but distinct element gets a new facade.
					if (candidate != null && candidate.getElement() == element) { // must be same
						if (notifyChanged(candidate)) {
							it.remove();
							client = candidate;
							break;
						} else {
							// a rejected change skips this element
							continue elements;
						}
					}
				}

				if (client == null) {
					client = createNewFacade(element);
				}

				if (client != null) {
					client.refresh();
					notifyRefreshed(client);
					clients.add(client);
				}
			}
			// What remains here matched no element in referenceList. It is no longer in clients
			// after the clear, and remove is only a no-op safeguard.
			for (final CLIENT client : tempClients) { // remove only the remaining ones
				clients.remove(client);
				notifyRemoved(client);
			}
		}

	}

	/**
	 * Called when a client has been removed. Does nothing by default.
	 *
	 * @param client
	 *            removed
	 */
	protected void notifyRemoved(CLIENT client) {
	}

	/**
	 * By default, this accepts all changes. The actual implementation may override to implement access testing
	 * depending on the client role.
	 *
	 * @param client
	 *            that is to notify
	 */
	protected boolean notifyChanged(CLIENT client) {
		return true;
	}

	/**
	 * New clients may receive data now.
	 *
	 * @param client
	 *            to be inserted
	 */
	protected void notifyRefreshed(CLIENT client) {
	}

	/**
	 * Creates a new facade for an element that has no client yet.
	 *
	 * @param element
	 *            to be displayed
	 * @return actual diagram object
	 */
	public abstract CLIENT createNewFacade(REF element);

}
