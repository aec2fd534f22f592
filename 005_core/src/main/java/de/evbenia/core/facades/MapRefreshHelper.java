/*
 * Rebuilds a key-to-facade map so each key maps to a facade for the element at the same index,
 * reusing old facades by element and creating missing ones. Old facades left unused go to
 * notifyRemoved.
 */
package de.evbenia.core.facades;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MapRefreshHelper<E, K, F extends IFacade<E>> {

	public void refresh(List<E> elements, List<K> keys, Map<K, F> facades) {
		Map<E, F> currentFacades = new HashMap<>();
		for (K key : facades.keySet()) {
			F value = facades.get(key);
			currentFacades.put(value.getElement(), value);
		}
		facades.clear();
		for (int i = 0; i < keys.size(); i++) {
			K key = keys.get(i);
			// Missing or short elements give null, so the facade is looked up and created for
			// null.
			E element = elements != null && i < elements.size() ? elements.get(i) : null;
			F facade = currentFacades.remove(element);
			// A rejected key gets no map entry.
			if (notifyChanged(facade)) {
				if (facade == null) {
					facade = createNewFacade(element, key);
				}
				facades.put(key, facade);
				facade.refresh();
			} // else do nothing
		}
		for (F facade : currentFacades.values()) {
			notifyRemoved(facade);
		}
	}

	public abstract F createNewFacade(E element, K key);

	protected boolean notifyChanged(F client) {
		return true;
	}

	protected void notifyRemoved(F client) {
	}

}
