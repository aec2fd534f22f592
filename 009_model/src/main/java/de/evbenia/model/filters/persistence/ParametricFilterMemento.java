/*
 * Describes how the parametric filter manager maps to XML: a parametricFilters root, category
 * elements with a name, namedFilter elements with a name, and filter elements with type and path
 * attributes. The root instance is the manager passed to the constructor, or a newly created one
 * that is then kept in mgr.
 */
package de.evbenia.model.filters.persistence;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.model.filters.process.ParametricFiltersManager;

public class ParametricFilterMemento extends XMLMemento {
	
	ParametricFiltersManager mgr;
	
	public ParametricFilterMemento( ParametricFiltersManager mgr ) {
		this.mgr = mgr;
	}

	@Override
	protected NodeDefinition init() {
		
		NodeDefinition rootNode = new NodeDefinition("parametricFilters", 
				ParametricFiltersManager.class) {
			@Override
			protected Object createRootInstance( Class<?> clazz )
					throws ReflectiveOperationException {
				// Reusing mgr lets loading fill the existing manager instead of a new object; the
				// first created instance is remembered for later calls.
				return ParametricFilterMemento.this.mgr != null ? ParametricFilterMemento.this.mgr
						: (ParametricFilterMemento.this.mgr = (ParametricFiltersManager)
						super.createRootInstance(clazz));
			}
		};
		NodeDefinition catNode = rootNode.addNode("category", "filters");
		catNode.addAttribute("name");
		NodeDefinition filterNode = catNode.addNode("namedFilter");
		filterNode.addAttribute("name");
		
			NodeDefinition typeNode = filterNode.
					addNode("filter", "typeFilters");
			typeNode.addAttribute("type");
			typeNode.addAttribute("path");
		
		return rootNode;
	}
	
}
