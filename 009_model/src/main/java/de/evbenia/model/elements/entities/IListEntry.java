package de.evbenia.model.elements.entities;

/**
 * An entry of a to-many property, held in {@link PropertyList#list}.
 */
public interface IListEntry extends IFieldEntry {
	// marking interface only
}
