package de.evbenia.views.persistence;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.views.table.process.TableFiltersManager;

/**
 * Implementation of a generic approach to a XML marshaling/demarshaling
 * process based on a simple memento pattern notation that allows to translate
 * XML elements structure and reflect them in a standard Java class hierarchy.
 * 
 * For more information take a look at the {@link XMLMemento} class documentation.
 */
public class ViewFilterMemento extends XMLMemento {

	/**
	 * Target of the process. Contains all named view filters.
	 */
	private TableFiltersManager mgr;

	/**
	 * Full qualified constructor.
	 * @param mgr
	 */
	public ViewFilterMemento(TableFiltersManager mgr) {
		this.mgr = mgr;
	}

	@Override
	protected NodeDefinition init() {

		@SuppressWarnings("serial")
		NodeDefinition rootNode = new NodeDefinition("viewFilters",TableFiltersManager.class) {	

			@Override
			protected Object createRootInstance(Class<?> clazz) throws ReflectiveOperationException {
				if(mgr!=null) 
					return mgr;
				return mgr = (TableFiltersManager)super.createRootInstance(clazz);
			}

		};
		// The nesting is namedFilter, filter, condition, mapped to filters, typeFilters and
		// conditions.
		NodeDefinition filterNode   = rootNode.addNode("namedFilter","filters");
		filterNode.addAttribute("name");
		NodeDefinition tfilterNode  = filterNode.addNode("filter","typeFilters");
		tfilterNode.addAttribute("type");
		tfilterNode.addAttribute("path");
		// A second argument maps an XML attribute to a differently named field, here mode to
		// cascadeType. Changing the XML name stops existing files from mapping.
		tfilterNode.addAttribute("mode", "cascadeType");
		NodeDefinition conditionNode   = tfilterNode.addNode("condition","conditions");
		// hlId and path use the same name in XML and in the field.
		conditionNode.addAttribute("hlId");
		conditionNode.addAttribute("grp", "grouping");
		conditionNode.addAttribute("rel", "equation");
		conditionNode.addAttribute("val", "value");
		conditionNode.addAttribute("path");
		
		return rootNode;
	}

}
