package de.evbenia.core.collections;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map that keeps its keys in the order of insertion. The order can be changed through the
 * list returned by {@link #keyList()}.
 *
 * @param <K>
 * @param <V>
 */
public class ListSortedMap<K, V> extends AbstractMap<K, V> {

	private final Map<K, V> map = new HashMap<>();

	/**
	 * Keys in their kept order. New keys are appended; an existing key keeps its place.
	 */
	private final List<K> list = new ArrayList<>();

	/**
	 * The keys in the stored order. This is the live list: reordering it reorders the map.
	 *
	 * @return the key list
	 */
	public List<K> keyList() {
		return list;
	}

	/**
	 * @param i position
	 * @return the key at position i
	 */
	public K getKey(int i) {
		return list.get(i);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public V put(K key, V value) {
		if (!map.containsKey(key)) {
			list.add(key);
		}
		return map.put(key, value);
	}

	@Override
	public V remove(Object key) {
		if (!map.containsKey(key)) {
			return null;
		}
		list.remove(key);
		return map.remove(key);
	}

	@Override
	public void clear() {
		map.clear();
		list.clear();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * Snapshot of the keys in the stored order.
	 */
	@Override
	public Set<K> keySet() {
		return new LinkedHashSet<>(list);
	}

	/**
	 * Snapshot of the values in key order.
	 */
	@Override
	public List<V> values() {
		List<V> values = new ArrayList<>(list.size());
		for (K key : list) {
			values.add(map.get(key));
		}
		return values;
	}

	/**
	 * Snapshot of the entries in key order.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		Map<K, V> ordered = new LinkedHashMap<>();
		for (K key : list) {
			ordered.put(key, map.get(key));
		}
		return ordered.entrySet();
	}
}
