package de.evbenia.model.elements.entities;

/**
 * A value stored in a field of a {@link TypedElement}: a primitive element, a related element or
 * a {@link PropertyList}.
 */
public interface IFieldEntry {

	/**
	 * Returns the wrapped java value.
	 *
	 * @return the value
	 */
	public Object getValue();

	/**
	 * Returns a checksum of the value, used to detect changes.
	 *
	 * @return the checksum
	 */
	public int getCheckSum();
}
