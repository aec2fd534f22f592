/*
 * Describes the XML layout of the saved state for XMLMemento: a "state" root bound to
 * StateManager, holding "chapter" elements named by a "name" attribute.
 */
package de.evbenia.startup.persistence.state;

import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.XMLMemento;

public class StateMemento extends XMLMemento {

    /**
     * When non-null, loading fills this manager instead of building a new one.
     */
    private StateManager mgr;

    public StateMemento(StateManager mgr) {
        this.mgr = mgr;
    }

    @Override
    protected NodeDefinition init() {
        NodeDefinition rootNode = new NodeDefinition("state", StateManager.class) {
            @Override
            protected Object createRootInstance(Class<?> clazz) throws ReflectiveOperationException {
                // Returning the existing manager makes it the load target. With null, the instance
                // created by reflection is kept in mgr, so later calls reuse it.
                if (mgr != null) {
                    return mgr;
                } else {
                    return mgr = (StateManager) super.createRootInstance(clazz);
                }
            }
        };

        NodeDefinition chapter = rootNode.addNode("chapter", "chapters");
        chapter.addAttribute("name");
        // A chapter is loaded into a new map of the field's type, which then holds all chapters.
        chapter.valueClass = ListSortedMap.class;

        return rootNode;
    }
}
