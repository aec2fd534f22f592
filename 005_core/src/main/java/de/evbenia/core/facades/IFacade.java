package de.evbenia.core.facades;

/**
 * Facade wrapping an element whose changes have to be transferred to the GUI.
 */
public interface IFacade<E> extends IDataWrapper<E> {

	/**
	 * Updates the facade using the wrapped element's data.
	 */
	void refresh();
}
