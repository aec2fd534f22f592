package de.evbenia.core.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Eine Klasse zum einfachen handling von Elementen mehrerer Listen
 *
 * @param <K>
 * @param <V>
 */
public class MapOfLists<K,V> implements Map<K,List<V>> {
	
	/**
	 * Backing map from key to list. Subclasses read it directly. Lists are stored and returned as
	 * they are, not copied.
	 */
	protected Map<K,List<V>> map = new HashMap<K, List<V>>();
	
	@Override
	public Set<K> keySet() {
		return map.keySet();
	}
	
	/**
	 * Snapshot of the keys in HashMap order, which is not fixed.
	 */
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
	 * Gibt eine Liste der Elemente eines bestimmten Schlüssels wieder
	 * @param listKey
	 * @return
	 */
	public List<V> getElements(Object listKey) {
		// A missing key gives a new empty list that is not stored, so adding to it changes
		// nothing. An existing key gives its live list.
		List<V> list = map.get(listKey);
		if (list != null) {
			return list;
		} else {
			return new ArrayList<V>();
		}
	}
	
	/**
	 * Gibt eine Liste der Elemente aller Listen der MapOfLists hinweg wieder.
	 * Idealerweise kommt das Ergebnis nur in einer Liste vor.
	 * @return	Set mit sämtlichen Elementen aller Listen, auch mehrfaches vorkommen
	 */
	public synchronized Set<V> getAllElements() {
		// Elements found in several lists appear once; list order is lost.
		Set<V> all = new HashSet<V>();
		for (List<V> list : map.values()) {
			all.addAll(list);
		}
		return all;
	}
	
	/**
	 * Gibt eine bestimmte Liste wieder.
	 * Existiert diese noch nicht, so wird eine neue angelegt,
	 * zur Map hinzugefuegt und zurückgegeben.
	 * @param listKey
	 * @return
	 */
	public synchronized List<V> getList(K listKey) {
		// The key is registered even if nothing is added later, so containsKey can be true while
		// hasElements is false.
		if (map.containsKey(listKey)) {
			return map.get(listKey);
		} else {
			List<V> list = new ArrayList<V>();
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
	public List<V> get(Object listKey) {
		// Unlike getElements, a missing key yields null.
		List<V> list = map.get(listKey);
		if (list != null) {
			return list;
		} else {
			return null;
		}
	}
	
	/**
	 * Gibt an ob eine Liste, identifiziert durch listKey, überhaupt Eintraege enthält
	 * @param listKey
	 * @return
	 */
	public synchronized boolean hasElements(K listKey) {
		if (map.containsKey(listKey) && !(getElements(listKey).isEmpty())) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean containsValue(Object element) {
		// Looks for a single element in any list, not for a whole list. It builds the full element
		// set on each call.
		return getAllElements().contains(element);
	}
	
	/**
	 * Gibt die Liste zurück, in welcher sich das übergebene Element befindet
	 * @param element
	 * @return
	 */
	public synchronized List<V> getContainingList(V element) {
		// If the element is in several lists, which one is returned depends on HashMap order; null
		// if none holds it.
		for (K k : map.keySet()) {
			List<V> list = map.get(k);
			if (list.contains(element)) {
				return list;
			}
		}
		return null;
	}
	
	@Override
	public Collection<List<V>> values() {
		return map.values();
	}
	
	/**
	 * Gibt den listKey zurück, bei welchem sich das übergebene Element befindet
	 * @param element
	 * @return
	 */
	public synchronized K getContainingListKey(V element) {
		for (K k : map.keySet()) {
			List<V> list = map.get(k);
			if (list.contains(element)) {
				return k;
			}
		}
		return null;
	}
	
	@Override
	public Set<Map.Entry<K, List<V>>> entrySet() {
		return null;
	}
	
	/**
	 * Gibt an ob eine Liste, identifiziert per listKey, Eintraege != null enthält
	 * @param listKey
	 * @return
	 */
	public synchronized boolean hasNotNullElements(K listKey) {
		List<V> list = getElements(listKey);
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
		// A null element always gives false, even if a list holds null.
		if (element == null) {
			return false;
		}
		if (!(containsKey(listKey))) {
			return false;
		} else {
			return getElements(listKey).contains(element);
		}
	}
	
	/**
	 * Fügt ein neues Element der Liste listKey hinzu.
	 * Derzeit werden gleiche Elemente nicht zugelassen
	 * @param listKey
	 * @param newElement
	 */
	public synchronized void addElement(K listKey,V newElement) {
		
		// Equal elements are not added twice, so each list keeps insertion order without
		// duplicates.
		List<V> list = getList(listKey);
		if (!list.contains(newElement)) {
			list.add(newElement);
		}
		
	}

	/**
	 * Sets the specified list as the list accessed via listKey.<br> Any list that
	 * has been there before will be overridden - discarded!<br>
	 * BEWARE, the list's content will not be validated.
	 */
	@Override
	public List<V> put(K listKey, List<V> list) {
		// Bypasses the duplicate check of addElement; the given list itself is stored.
		return map.put(listKey, list);
	}

	/**
	 * Fuegt alle Elemente der Lists in m in lists zu gleichen listKeys/Zugriffsschlüsseln hinzu 
	 * @param m
	 */
	@Override
	public void putAll(Map<? extends K,? extends List<V>> m) {
		// Merges into existing lists instead of replacing them, skipping elements already present.
		// A key with an empty list in m still gets an empty list here.
		for (K k : m.keySet()) {
			List<V> oldList = getList(k);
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
	public synchronized List<V> remove(Object listKey) {
		return map.remove(listKey);
	}
	
	/**
	 * Removes the element at the last index of (LIFO) a certain list identified by listKey.
	 * If the list becomes empty, it will be removed.
	 * @param listKey
	 * @return
	 */
	public synchronized V removeElement(K listKey) {
		
		V element = null;
		
		List<V> list = map.get(listKey);
		if (list != null) {
			if (!list.isEmpty()) {
				// LIFO: the last element is removed. null is returned for a missing key or an
				// empty list, the same as for a stored null.
				element = list.remove(list.size()-1);
			}
			if (list.isEmpty()) {
				// Goes through the overridable remove so that subclasses tracking keys stay in
				// step. A list that was already empty is dropped as well.
				remove(listKey);
			}
		}
		
		return element;
	}
	
	/**
	 * Removes one instance of a certain element out of one list identified by listKey.
	 * It's presumed that there exists only one!<br>
	 * If the list becomes empty, it will be removed.
	 * @param listKey
	 * @param element
	 */
	public void removeElement(K listKey, V element) {
		
		List<V> list = map.get(listKey);
		if (list != null) {
			// Removes only the first equal element.
			list.remove(element);
			if (list.isEmpty()) {
				remove(listKey);
			}
		}
		
	}
	
	/**
	 * Removes all lists in map that are empty
	 */
	public synchronized void removeEmptyLists() {
		// Keys are collected first, because removing while iterating keySet would throw
		// ConcurrentModificationException.
		List<K> toRemove = new ArrayList<K>();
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
	
	/**
	 * Empties the list but keeps the key, unlike MapOfSets.clear(K).
	 */
	public synchronized void clear(K listKey) {
		List<V> list = map.get(listKey);
		if (list != null) {
			list.clear();
		}
	}
	
	@Override
	public String toString() {
		return map.toString();
	}

}
