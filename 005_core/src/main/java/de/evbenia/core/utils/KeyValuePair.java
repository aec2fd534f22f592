/*
 * Mutable key and generic value pair; equalsValue compares values null-safely, two nulls counting
 * as equal.
 */
package de.evbenia.core.utils;

public class KeyValuePair<V> {
	public String key;
	public V value;
	
	public KeyValuePair(String key, V value) {
		this.key = key;
		this.value = value;
	}

	public boolean equalsValue(V val) {
		if ( value == null ) {
			if ( val == null ) return true;
			else 
				return false;
		}
		return value.equals( val );
	}
}
