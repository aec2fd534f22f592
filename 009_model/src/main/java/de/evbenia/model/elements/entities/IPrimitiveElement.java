package de.evbenia.model.elements.entities;

/**
 * An element of a base type (text, number, boolean, date, image), stored as field value.
 */
public interface IPrimitiveElement extends IElement, IFieldEntry {
	// marking interface only
}
