/*
 * Keeps the new types and properties that the inherited undo and redo remove and restore. It also
 * holds a mapping container, the first row, a path per property mapping and an on flag.
 */
package de.evbenia.importing.ui.control;

import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.ui.facades.PropertyMappingContainerFacade;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;

import java.util.HashMap;
import java.util.Map;

public class UseFirstRowCollector extends CreateMMElementsCollector {
	
	public PropertyMappingContainerFacade container;
	public LineWrapper firstRow;
	public Map<PropertyMappingFacade, String> pathCache = new HashMap<>();
	public boolean switchedOn;
}
