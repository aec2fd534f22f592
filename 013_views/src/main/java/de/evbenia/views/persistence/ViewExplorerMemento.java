package de.evbenia.views.persistence;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.views.process.ViewDescriptionsManager;

/**
 * Implementation of a generic approach to a XML marshaling/demarshaling
 * process based on a simple memento pattern notation that allows to translate
 * XML elements structure and reflect them in a standard Java class hierarchy.
 * 
 * For more information take a look at the {@link XMLMemento} class documentation.
 */
public class ViewExplorerMemento extends XMLMemento {

	/**
	 * Target of the process. Contains all view Section objects.
	 */
	private ViewDescriptionsManager mgr;

	/**
	 * Full qualified constructor.
	 * @param mgr
	 */
	public ViewExplorerMemento(ViewDescriptionsManager mgr) {
		this.mgr = mgr;
	}
	
	@Override
	protected NodeDefinition init() {
		
		@SuppressWarnings("serial")
		NodeDefinition rootNode = new NodeDefinition("tableDescriptions",ViewDescriptionsManager.class) {	

			@Override
			protected Object createRootInstance(Class<?> clazz) throws ReflectiveOperationException {
				if(mgr!=null) 
					return mgr;
				return mgr = (ViewDescriptionsManager)super.createRootInstance(clazz);
			}

		};

		// Section elements map to the manager's allSections collection.
		NodeDefinition sectNode = new NodeDefinition("section","allSections") {

			@Override
			protected Object createChildInstance(Tag tag, Object parent) {
				// Sections are created through the manager with a null argument instead of by
				// reflection; the name comes from the name attribute.
				return mgr.doCreateNewSection(null);
			}
		};

		rootNode.addNode(sectNode);
		sectNode.addAttribute("name");

		return rootNode;
	}

}
