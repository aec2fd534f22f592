package de.evbenia.core.utils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.SubScene;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

public class PropertyUtil {
	
	/** A property used by Evbenia inside panes to retrieve the sibling Nodes.<br>
	 * The referenced item should be set to a {@code Map<String id, WeakReference<Node> pairs>}, which allows
	 * all registered nodes to access each other, without preventing any node from being garbage collected.
	 * See method {@link #getNode(String, Node)} to retrieve the sibling with the given id (from the property).
	 */
	public static final String SIBLING_NODES = "siblingNodes";

	
	/**
	 * Returns the value assigned for the specified key
	 * from the Node or an ancestor node.
	 * The key in this example has to be retrieved:<br>
	 * {@code Object p1 = findPropertyValue( node, "anchorNode" );}<br>
	 * The defining ancestor might not necessarily directly set or add the property, but may reference another anchor node. 
	 * 
	 * @param node the node where the search for the value starts
	 * @param key the lookup key
	 * @return the value to be retrieved, or null if no value was found
	 */
	public static Object findPropertyValue(Node node, Object key) {
		// The first non-null value wins; a key mapped to null counts as not set.
		Object value;
		while (node != null) {
			value = node.getProperties().get( key );
			if ( value != null ) {
				return value;
			}
			Object parent = node.getParent();
			// Without a parent the search continues, in this order, through a SubScene stored
			// under the SubScene.class key, the window root's "anchorNode", the root's own
			// properties, the owner stage's root, or a popup's owner node or owner window root.
			if ( parent == null ) {
				SubScene subScene = (SubScene) node.getProperties().get( SubScene.class );
				if ( subScene != null ) {
					parent = subScene.getParent();
				} else {
					// if no more parents, then check if there is an anchor node for the popup window for key
					Window window = node.getScene() != null ? node.getScene().getWindow() : null;
					// A node not shown in any window ends the search here.
					if ( window == null ) return null;

					// When the root names an anchor node, the search continues from that node
					// instead of the window.
					parent = (Node) window.getScene().getRoot().getProperties().get( "anchorNode" );
					if ( parent == null ) {
						// no anchor node: check the root of the window itself
						value = window.getScene().getRoot().getProperties().get( key );
						if ( value != null ) {
							return value;
						}

						if ( window instanceof Stage && ((Stage) window).getOwner() != null) {
							window = ((Stage) window).getOwner();
							parent = window.getScene().getRoot();

						} else if ( window instanceof PopupWindow ) {
							// continue with the owner node of the popup
							parent = ((PopupWindow) window).getOwnerNode();
							if ( parent == null ) {
								// try window of owner
								window = ((PopupWindow) window).getOwnerWindow();
								if ( window != null ) {
									parent = window.getScene().getRoot();
								}
							}
						}
					}
				}
			}
			// If no fallback found a node, parent is null and the loop ends with null.
			node = (Node) parent;
		}
		return null;
	}
	
	/** Retrieves a specific {@code Node} from a hierarchy.<br>
	 * The function starts searching in the hierarchy with the given start node. It iterates over all parents
	 * by using their siblingNodes (retrieved via the SIBLING_NODES property of the particular parent nodes).<br>
	 * See the constant {@link #SIBLING_NODES} for further information.<br>
	 * Please note, if the start node itself already matches, it is returned.
	 * 
	 * @param id is matched against the id property and any of the style classes.
	 * @param start where to start the search.
	 * @return the matching node item, or null
	 */
	public static Node getNode(String id, Node start) {
		// if start node matches, then return it
		if ( start != null && id != null ) {
			if ( id.equals( start.getId() ) ) return start;
			for (String cl: start.getStyleClass())
				if ( id.equals( cl ) ) return start;
		}

		// start node does not match, do search in parent chain
		Node parent = start;
		Map<String, WeakReference<Node>> map;
		while (parent != null) {
			// The start node's own sibling map is searched too, before those of its ancestors.
			map = (Map<String, WeakReference<Node>>) parent.getProperties().get( SIBLING_NODES );
			if ( map != null ) {
				WeakReference<Node> ref = map.get( id );
				if ( ref != null ) {
					Node node = ref.get();
					if ( node != null )
						return node;
					// A cleared reference is removed and the search goes on with the next
					// ancestor.
					map.remove( id ); // no longer valid
				}
			}
			parent = parent.getParent();
		}
		return null;
	}

}
