package de.evbenia.model.elements.entities;

/**
 * An entry that stands for another entry, e.g. a reference to a typed element.
 */
public interface IEntryWrapper extends IListEntry {

	/**
	 * Returns the wrapped entry.
	 *
	 * @return the entry, or null if it does not exist (any more)
	 */
	public IFieldEntry getEntry();
}
