package de.evbenia.model.elements.entities;

import de.evbenia.model.metamodel.entities.TypeDefinition;

/**
 * An element of the model as rules see it: a typed element, a primitive value or a result of an
 * evaluation. Elements can be read as boolean, number and text, and are ordered.
 */
public interface IElement extends Comparable<IElement> {

	/**
	 * Returns the type of this element.
	 *
	 * @return the type
	 */
	public TypeDefinition getType();

	/**
	 * Returns the wrapped java value.
	 *
	 * @return the value
	 */
	public Object getValue();

	/**
	 * Returns this element read as boolean.
	 *
	 * @return the boolean value
	 */
	public boolean getBooleanValue();

	/**
	 * Returns this element read as number.
	 *
	 * @return the number value
	 */
	public Number getNumberValue();

	/**
	 * Returns whether the number value of this element is integral.
	 *
	 * @return true for integer types
	 */
	public boolean isIntegerType();

	/**
	 * Returns this element read as text.
	 *
	 * @return the string value
	 */
	public String getStringValue();

	/**
	 * Returns whether this element holds the default value of its type.
	 *
	 * @return true if it is the default
	 */
	public boolean isDefault();
}
