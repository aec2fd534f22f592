package de.evbenia.model.elements.persistence;

import de.evbenia.startup.persistence.repository.InconsistentDataStructureException;

/**
 * Interface for basic operations to be called for loading an entity include relationships to the according instances.
 * 
 */
public interface ITypedElementDataStreamReader {

	/**
	 * Reads all elements of one type's data stream and throws when the data does not match the
	 * structure.
	 */
	void readElements() throws InconsistentDataStructureException;

}
