package de.evbenia.core.commands.elements;

import de.evbenia.core.bindings.TransactionalList;

import java.util.List;

import javafx.util.Pair;

/**
 * Objects implementing this interface can be related to other objects by a {@link RelateElementJob}.
 *
 */
public interface IRelatable {

	/** Subclasses implement this method to register a given list of model objects
	 * in some TransactionalList and return a list of pairs {moved object, source list}. 
	 * @param toRelate gives a list of model objetcs.
	 * @param ref be the reference element defining the START position of a stack inside some list. Null is allowed
	 * @return a list of pairs {moved object, source list}
	 */
	default List<Pair<Object,TransactionalList<?>>> relate(List<?> toRelate, Object ref) {
		// By default nothing is related and null is returned. RelateElementJob then registers no
		// undo.
		return null;
	}

	/** Reverse relate strategy*/
	default List<Pair<Object,TransactionalList<?>>> unrelate(List<?> rel) {
		// Same default as relate: returns null.
		return null;
	}
}
