/*
 * Maps a VariablesManager to and from XML. The root element "variables" is bound to the manager,
 * and each nested "variable" element carries the attributes name, type, path and id. After
 * loading, the variables' rules are parsed.
 */
package de.evbenia.model.variables.persistence;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.model.variables.process.VariablesManager;

public class VariablesMemento extends XMLMemento {
	
	VariablesManager mgr;
	
	public VariablesMemento(VariablesManager mgr){
		this.mgr = mgr;
	}
	
	protected NodeDefinition init() {
		
		NodeDefinition rootNode = new NodeDefinition("variables",VariablesManager.class) {
			@Override protected Object createRootInstance(Class<?> clazz)
					throws ReflectiveOperationException {
				// Returns the manager given to the constructor instead of creating a new one, so
				// loading fills the live manager. A new instance is created and kept only when
				// none was given.
				if(mgr!= null) return mgr;
				return (mgr = (VariablesManager)super.createRootInstance(clazz));
			}
		};
		
		NodeDefinition variableNode = rootNode.addNode("variable","variables");
		variableNode.addAttribute("name");
		variableNode.addAttribute("type");
		variableNode.addAttribute("path");
		variableNode.addAttribute("id");
		return rootNode;
	}
	

	/**
	 * Runs after the XML is read, so each variable's rule manager is built from the freshly loaded
	 * paths.
	 */
	@Override protected void afterLoad(Tag rootTag, Object root) {
		VariablesManager mgr = (VariablesManager)root;
		mgr.parseAllVariables();
	}
}
