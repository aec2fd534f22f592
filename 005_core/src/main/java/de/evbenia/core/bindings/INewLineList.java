package de.evbenia.core.bindings;

import javafx.beans.property.ObjectProperty;

/**
 * The New Line List eases creations of new Elements through an Observable
 *
 * @param <E>
 */
public interface INewLineList<E> {
	/**
	 * FxListWrapper delegates both methods to its TransactionalList target.
	 */
	ObjectProperty<E> newElementProperty();
	
	E getNewElement();
}
