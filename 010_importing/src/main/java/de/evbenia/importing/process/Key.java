/*
 * Composite key that compares its elements position by position, where a null and an element whose
 * toString is empty match each other.
 */
package de.evbenia.importing.process;

import java.util.ArrayList;
import java.util.List;

/**
 * Composite key made of several elements; null and empty elements are treated as equal.
 * Very elementary implementation. 
 *
 */
public class Key {

	public final List<Object> elements = new ArrayList<Object>();

	public boolean equals(Object obj) {
		if (!(obj instanceof Key) || ((Key) obj).elements.size() != elements.size())
			return false;
		for (int i = 0; i < elements.size(); i++) {
			Object e1 = elements.get(i);
			Object e2 = ((Key) obj).elements.get(i);
			// For example, null matches "", but null does not match "x".
			if (e1 == null || e1.toString().isEmpty()) {
				if (e2 != null && !e2.toString().isEmpty())
					return false;
			} else if (!e1.equals(e2))
				return false;
		}
		return true;
	}

	/**
	 * Sums element hashes and skips nulls, so the element order does not change the hash.
	 */
	public int hashCode(){
		int code = 0;
		for(Object o : elements){
			if(o!=null)code+=o.hashCode();
		}
		return code;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Object object : elements) {
			sb.append(object);
		}
		return sb.toString();
	}

}
