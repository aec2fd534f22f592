/*
 * Supplies a job context whose primary element follows the node it is anchored at. Unless an
 * element was set explicitly, prim looks for ELEMENT_KEY in the anchor's properties. It then walks
 * up the node tree to the roots of ContributionAdapters, crossing SubScenes and popups into their
 * owners. Each computation rebinds prim to the node property and to the property maps and parents
 * it visits, so a change to any of them recomputes the element and reaches the focus listeners.
 */
package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ObjectBinding;
import de.evbenia.core.commands.IListeningJobContext;
import de.evbenia.core.commands.JobContext;

import java.util.Map;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.SubScene;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

/**
 * This {@link JobContext} is bound to a node and may
 * dynamically update the primary element.
 */
public class DynamicJobContext extends JobContext implements IListeningJobContext {

	public static final Object ELEMENT_KEY = new Object();
	
	/**
	 * A property-map notification invalidates only when the map holds ELEMENT_KEY with a value
	 * other than the explicitly set primary element; changes to other keys are ignored.
	 */
	public ObjectBinding<Object> prim = new ObjectBinding<Object>(this::findPrimaryElement) {
		@Override
		public void invalidated(Observable observable) {
			if (observable instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<Object,Object> map = (Map<Object,Object>) observable;
				if (!map.containsKey(ELEMENT_KEY) || map.get(ELEMENT_KEY) == DynamicJobContext.super.getPrimaryElement())
					return;
			}
			invalidate();
		}
	};
	
	protected final ObjectProperty<Node> node = new SimpleObjectProperty<>();
	
	public DynamicJobContext(Node node) {
		this.node.set(node);
		prim.bind(this.node);
		if (node != null)
			prim.bind(node.getProperties());
	}
		
	@Override
	public Node getAnchor() {
		return node.get();
	}

	@Override
	public void addFocusListener(ChangeListener<Object> listener) {
		BindUtils.addAndRunListener(prim, listener);
	}

	@Override
	public void removeFocusListener(ChangeListener<Object> listener) {
		prim.removeListener(listener);
	}
	
	@Override
	public Object getPrimaryElement() {
		return prim.get();
	}
	
	/**
	 * Looks up the element stored under ELEMENT_KEY at the anchor or its ancestors
	 * and rebinds the primary element binding to the visited nodes.
	 */
	private Object findPrimaryElement() {
		// An element set through setPrimaryElement wins over any lookup, and no node dependencies
		// are rebound then.
		if (primaryElement != null)
			return primaryElement;
		prim.dispose();
		prim.bind(this.node);
		Node node = getAnchor();
		if (node != null) {
			prim.bind(node.getProperties());
			Object o = node.getProperties().get(ELEMENT_KEY);
			if (o != null)
				return o;
		}
		Node n = node;
		while (n != null) { // walks up the parents, continuing through SubScenes and popup owners
			Object o = n.getProperties().get(ContributionAdapter.class);
			if (o instanceof ContributionAdapter) {
				Node root =((ContributionAdapter) o).root;
				prim.bind(root.getProperties());
				o = root.getProperties().get(ELEMENT_KEY);
				if (o != null)
					return o;
			}
			prim.bind(n.parentProperty());
			Node next = n.getParent();
			if (next == null) { // full tree traversal
				// A node without a parent is continued from a SubScene stored under SubScene.class
				// in its properties. Failing that, it continues from a popup's owner node or the
				// owner window's scene root. Otherwise the walk ends with null.
				SubScene scene = (SubScene) n.getProperties().get(SubScene.class);
				if (scene != null)
					next = scene.getParent();
				else {
					Window w = n.getScene() != null ? n.getScene().getWindow() : null;
					if (w instanceof PopupWindow) {
						next = ((PopupWindow)w).getOwnerNode();
						if (next == null) {
							w = ((PopupWindow)w).getOwnerWindow();
							if (w != null)
								next = w.getScene().getRoot();
						}
					}
				}
			}
			n = next;
		}
		return null;
	}

	@Override
	public void setPrimaryElement(Object element) {
		super.setPrimaryElement(element);
		// prim must recompute, so listeners see the new element, or the node lookup again when
		// null is set.
		prim.invalidate();
	}
}
