package de.evbenia.core.facades;

/**
 * Provides access to the wrapped data held by the client.
 *
 * @param <E>
 *            the data element
 */
public interface IDataWrapper<E> {

	/**
	 * Get the actual element wrapped.
	 *
	 * @return wrapped data
	 */
	E getElement();
}
