package de.evbenia.core.utils;

/** Generic function to set a value of type V to the property e of type E. */
@FunctionalInterface
public interface Setter<E, V> {
	
	/**
	 * Being a functional interface, it can be given as a two-argument lambda.
	 */
	void set(E e, V value);

}
