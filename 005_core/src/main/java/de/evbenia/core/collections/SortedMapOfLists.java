package de.evbenia.core.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Hier bleibt die Reihenfolge der Schlüssel erhalten (Reihenfolge des Einfuegens);
 * sie kann ueber sortKeys, reverseKeyList und moveKey geaendert werden.
 *
 * @param <K>
 * @param <V>
 */

public class SortedMapOfLists<K,V> extends MapOfLists<K,V> {
	
	/**
	 * Keys in their kept order. Every path that adds a key to map must append it here, and every
	 * removal must drop it, or keyList and toString go out of step.
	 */
	private List<K> list = new ArrayList<K>();
	
	/**
	 * Gibt die Liste der Schlüssel in der gespeicherten Reihenfolge aus
	 * @return
	 */
	@Override
	public synchronized Object[] keyList() {
		// Keys come in the stored order, unlike the HashMap order of the superclass.
		return list.toArray();
	}
	
	/**
	 * Kehrt die Reihenfolge der Schlüssel um
	 */
	public synchronized void reverseKeyList() {
		Collections.reverse(list);
	}
	
	/**
	 * Gibt den Schlüssel der Liste an Position i zurück
	 * @param i
	 * @return
	 */
	public synchronized K getKey(int i) {
		return list.get(i);
	}
	
	public int indexOfKey(K listKey) {
		// -1 when the key is absent.
		return list.indexOf(listKey);
	}
	
	public void sortKeys() {
		// Keys that are not Comparable compare as equal and keep their relative place, since the
		// sort is stable. Comparable keys of mismatched types may throw ClassCastException.
		Collections.sort(list, new Comparator<K>() {
			@Override
			public int compare(K k1, K k2) {
				if (k1 instanceof Comparable<?>) {
					return ((Comparable) k1).compareTo(k2);
				} else {
					return 0;
				}
			}
		});
	}
	
	/**
	 * Gibt eine Liste wieder.
	 * Ein neuer Schlüssel wird dabei am Ende von list eingetragen.
	 * @param listKey
	 * @return
	 */
	@Override
	public synchronized List<V> getList(K listKey) {
		// The key is appended before the superclass creates its list.
		if (!map.containsKey(listKey)) {
			list.add(listKey);
		}
		return super.getList(listKey);
	}


	@Override
	public synchronized List<V> remove(Object listKey) {
		list.remove(listKey);
		return super.remove(listKey);
	}
	
	@Override
	public synchronized List<V> put(K listKey, List<V> elements) {
		// New keys go to the end; an existing key keeps its place.
		if (!map.containsKey(listKey)) {
			list.add(listKey);
		}
		return map.put(listKey, elements);
	}
	
	public synchronized void replaceKey(K oldKey, K newKey) {
		if (!containsKey(oldKey) || (oldKey == null ? newKey == null : oldKey.equals(newKey))) {
			return;
		}
		List<V> elems = getElements(oldKey);
		// If newKey exists, it keeps its place and the old elements are appended, duplicates
		// included. Otherwise newKey takes oldKey's place.
		if (map.containsKey(newKey)) {
			getElements(newKey).addAll(elems);
		} else {
			map.put(newKey, elems);
			int index = list.indexOf(oldKey);
			list.set(index, newKey);
		}
		// Drops oldKey from map and the order list. In the else branch the order list no longer
		// holds it.
		remove(oldKey);
	}
	
	public synchronized void moveKey(K listKey, int index) {
		if (map.containsKey(listKey)) {
			list.remove(listKey);
			// index is clamped to 0..size after removal: keys [a, b, c] with moveKey(a, 5) give [b, c,
			// a].
			if (index < 0) {
				index = 0;
			}
			if (index > list.size()) {
				index = list.size();
			}
			list.add(index, listKey);
		}
	}

	@Override
	public synchronized void clear() {
		super.clear();
		list.clear();
	}
	
	@Override
	public String toString() {
	    if (isEmpty()) {
	        return ("{}");
	    } else {
	        StringBuilder sb = new StringBuilder();
	        sb.append('{');
	        Iterator<K> i = list.iterator();
	        while (true) {
	            K key = i.next();
	            List<V> value = getElements(key);
	            sb.append(key);
	            sb.append('=');
	            sb.append(value);
	            if (! i.hasNext())
	                return sb.append('}').toString();
	            sb.append(", ");
	        }
	    }
	}
	
}
