package de.evbenia.core.commands;

import java.util.List;

/**
 * Context that exposes reference relations between elements for command enablement.
 */
public interface IReferenceContext 
{
	/** Retrieves an element referenced by the item (e.g. the task of a subtask) */
	Object getOwnerElement();
	
	/** Retrieves source elements of references for enablement of commands. */
	List<Object> getSourceElements();

	/** Retrieves target elements of references for enablement of commands. */
	List<Object> getTargetElements();
	
	/** Retrieves the UI element containing the referenced element. */
	Object getReferenceElement();

	/** Indicates that references have to be re-ordered by the sequence of 
	 * {@link #getSourceElements()} and {@link #getTargetElements()}. 
	 */
	default boolean reorder() {return false;}
}
