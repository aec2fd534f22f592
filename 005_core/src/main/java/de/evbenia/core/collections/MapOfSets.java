package de.evbenia.core.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Eine Klasse zum einfachen handeln von Elementen mehrerer Listen.
 *
 * @param <K>
 * @param <V>
 */
public class MapOfSets<K,V> implements Map<K,Set<V>> {
	
	/**
	 * Backing map from key to set. Sets created here are HashSets, so element order is not
	 * defined; put may store any Set.
	 */
	protected Map<K,Set<V>> map = new HashMap<K, Set<V>>();
	
	@Override
	public Set<K> keySet() {
		return map.keySet();
	}
	
	public synchronized Object[] keyList() {
		List<K> list = new ArrayList<K>();
		for (K key : map.keySet()) {
			list.add(key);
		}
		return list.toArray();
	}
	
	@Override
	public synchronized boolean containsKey(Object listKey) {
		return map.containsKey(listKey);
	}
	
	/**
	 * Gibt eine Kopie der Elemente eines bestimmten Schlüssels wieder
	 * @param listKey
	 * @return
	 */
	public Set<V> getElements(Object listKey) {
		// A copy: changing the returned set leaves the map untouched. A missing key gives an empty
		// set.
		Set<V> newList = new HashSet<V>();
		Set<V> list = map.get(listKey);
		if (list != null) {
			newList.addAll(list);
		}
		return newList;
	}
	
	/**
	 * Gibt eine Liste der Elemente aller Set der MapOfSets hinweg wieder.
	 * Idealerweise kommt das Ergebnis nur in einer Liste vor.
	 * @return	Liste mit sämtlichen Elementen aller Set, jedes Element nur einmal
	 */
	public synchronized List<V> getAllElements() {
		// Each element appears once, checked by a linear contains, so cost grows with the square
		// of the element count. Order follows HashMap and HashSet iteration.
		List<V> all = new ArrayList<V>();
		for (Set<V> list : map.values()) {
			for (V v : list) {
				if (!all.contains(v)) {
					all.add(v);
				}
			}
		}
		return all;
	}
	
	/**
	 * Erstellt eine Kopie von der Set map.
	 * @return
	 */
	public synchronized MapOfSets<K,V> getCopy() {
	    // New sets per key, but the elements themselves are shared. Keys with empty sets are
	    // copied too.
	    MapOfSets<K,V> copy = new MapOfSets<K,V>();
	    for (K key : map.keySet()) {
	        copy.getList(key).addAll(this.getList(key));
	    }
	    return copy;
	}
	
	/**
	 * Gibt eine bestimmte Liste wieder.
	 * Existiert diese noch nicht, so wird eine neue angelegt,
	 * zur Map hinzugefuegt und zurückgegeben.
	 * @param listKey
	 * @return
	 */
	public synchronized Set<V> getList(K listKey) {
		// Registers the key even if nothing is added later.
		if (map.containsKey(listKey)) {
			return map.get(listKey);
		} else {
			Set<V> list = new HashSet<V>();
			map.put(listKey,list);
			return list;
		}
	}
	
	/**
	 * Gibt eine bestimmte Liste wieder
	 * @param listKey
	 * @return null, wenn der Schlüssel nicht existiert
	 */
	@Override
	public Set<V> get(Object listKey) {
	    
		// The live set, or null when the key is missing.
		Set<V> list = map.get(listKey);
		if (list != null) {
			return list;
		} else {
			return null;
		}
	}
	
	/**
	 * Gibt an, ob eine Liste, identifiziert durch listKey,
	 * überhaupt Eintraege enthält
	 * @param listKey
	 * @return
	 */
	public synchronized boolean hasElements(K listKey) {
		if (map.containsKey(listKey) && !(map.get(listKey).isEmpty())) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean containsValue(Object element) {
		// Looks for a single element in any set, not for a whole set. It builds the element list
		// on each call.
		return getAllElements().contains(element);
	}
	
	/**
	 * Returns the Set (not a key!!) which contains the given element ref
	 * @param ref
	 * @return
	 */
	public synchronized Set<V> getContainingList(V ref) {
		// With the element in several sets, the result depends on HashMap order; null if none
		// holds it.
		for (K k : map.keySet()) {
			Set<V> list = map.get(k);
			if (list.contains(ref)) {
				return list;
			}
		}
		return null;
	}
	
	/**
	 * BEWARE, this returns null!
	 */
	@Override
	public Collection<Set<V>> values() {
	    return null;
	}
	
	/**
	 * Returns the first list key that contains the given entry.
	 * @param ref
	 * @return
	 */
	public synchronized K getContainingListKey(V ref) {
		for (K k : map.keySet()) {
			Set<V> list = map.get(k);
			if (list.contains(ref)) {
				return k;
			}
		}
		return null;
	}
	
	/**
	 * Returns all keys of lists which contain the given entry.
	 * @param ref
	 * @return
	 */
	public synchronized Set<K> getContainingListKeys(V ref) {
	    // All matching keys; an empty set if none holds ref.
	    Set<K> keys = new HashSet<>();
	    for (K k : map.keySet()) {
            Set<V> list = map.get(k);
            if (list.contains(ref)) {
                keys.add(k);
            }
        }
        return keys;
	}
	
	@Override
	public Set<Map.Entry<K, Set<V>>> entrySet() {
		return null;
	}
	
	/**
	 * Gibt an ob eine Liste, identifiziert per listKey, Eintraege != null enthält
	 * @param listKey
	 * @return
	 */
	public synchronized boolean hasNotNullElements(K listKey) {
		Set<V> list = map.get(listKey);
		if (list == null || list.isEmpty()) {
			return false;
		} else {
			for (V element : list) {
				if (element != null) {
					return true;
				}
			}
			return false;
		}
	}
	

	public synchronized boolean contains(K listKey, V element) {
		// A null element always gives false.
		if (element == null) {
			return false;
		}
		if (!containsKey(listKey)) {
			return false;
		} else {
			return map.get(listKey).contains(element);
		}
	}
	
	/**
	 * Fügt ein neues Element der Liste listKey hinzu
	 * @param listKey
	 * @param newElement
	 */
	public synchronized void addElement(K listKey,V newElement) {
		Set<V> list = getList(listKey);
		// The set itself ignores an element that is already present.
		list.add(newElement);
	}

	/**
	 * Sets the specified list as the list accessed via listKey.<br> Any list that
	 * has been there before will be overridden - discarded!<br>
	 * BEWARE, the list's content will not be validated.
	 */
	@Override
	public Set<V> put(K listKey, Set<V> list) {
		// The given set is stored as it is, not copied.
		return map.put(listKey, list);
	}

	/**
	 * Fügt alle Elemente der Lists in m in lists zu gleichen listKeys/Zugriffsschlüsseln hinzu 
	 * @param m
	 */
	@Override
	public void putAll(Map<? extends K,? extends Set<V>> m) {
		// Merges into existing sets instead of replacing them. Keys from m are registered even
		// when their set is empty.
		for (K k : m.keySet()) {
			Set<V> oldList = getList(k);
			for (V element : m.get(k)) {
				if (!oldList.contains(element)) {
					oldList.add(element);
				}
			}
		}
	}
	
	/**
	 * Entfernt eine bestimmte Liste aus der map
	 * @param listKey
	 */
	@Override
	public synchronized Set<V> remove(Object listKey) {
		return map.remove(listKey);
	}
	
	/**
	 * Removes one entry out of the list identified by the listKey
	 * @param listKey
	 * @return
	 */
	public synchronized V removeElement(K listKey) {
		
		V element = null;
		
		Set<V> list = map.get(listKey);
		if (list != null) {
			if (!list.isEmpty()) {
				// Removes whichever element the iterator yields first, not the last one added. The
				// key goes when the set becomes empty. null is returned for a missing key or an
				// empty set.
				element = list.iterator().next();
				list.remove(element);
			}
			if (list.isEmpty()) {
				remove(listKey);
			}
		}
		
		return element;
	}
	
	/**
	 * Removes all lists in map that are empty
	 */
	public synchronized void removeEmptyLists() {
		// Keys are collected first, because removing while iterating keySet would throw
		// ConcurrentModificationException.
		Set<K> toRemove = new HashSet<>();
		for (K key : this.keySet()) {
			if (map.get(key).isEmpty()) {
				toRemove.add(key);
			}
		}
		for (K key : toRemove) {
			remove(key);
		}
	}
	
	@Override
	public int size() {
		return map.size();
	}
	
	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}
	
	@Override
	public synchronized void clear() {
		map.clear();
	}
	
	public synchronized void clear(K listKey) {
		// Removes the key entirely, unlike MapOfLists.clear(K), which keeps an empty list.
		map.remove(listKey);
	}
	
	@Override
	public String toString() {
		return map.toString();
	}

}
