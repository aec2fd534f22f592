package de.evbenia.core.ui.tabbedviews.view;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;

/**
 * View area template for a tabbed perspectives.
 *
 */
public interface IViewArea  {
	/**
	 * @return the view title property has to be updated if the title changes.
	 */
	public StringProperty getTitleProperty();

	/**
	 * The tab is the encapsulation of the view and is therefore method implements
	 * the access to this position.
	 * <br>
	 * If the view is not yet assigned to a tab, <tt>null</tt> can also be returned
	 * by the method.
	 *
	 * @return the host of the current view.
	 */
	public ViewTab getTab();

	/**
	 * Set the tab build around this view.
	 *
	 * @param tab to be assigned to the view.
	 */
	public void setTab(ViewTab tab);

	/**
	 * @return the JavaFX scene node of the view body.
	 */
	public Node getNode();

	/**
	 * @return unique key to referencing an entity in different contexts (views view parts, sessions, node)
	 */
	public Object getViewKey();

	/**
	 * @return identifies the type of view to avoid errors when considering compatibility.
	 */
	public String getType();

	/**
	 * Called each time the view is activated.
	 */
	default public void activated() {
	
	}

	/**
	 * Passively called {@link #activated()} analog.
	 */
	default public void deactivated() {
		
	}

	/**
	 * Indicates whether a view element can be closed or not.
	 *
	 * @return true by default.
	 */
	default public boolean canClose() {
		// By default every view can be closed.
		return true;
	}

	/**
	 * Called when the view component has been removed from the hosting area.
	 */
	default public void closed() {
	}
	
	/**
	 * Declares whether this view type is responsible for visualizing and editing the model content or
	 * not.
	 */
	default public boolean accepts(final Object content) {
		// By default a view claims no model content.
		return false;
	}

	/**
	 * View areas should check the contained content in order to find a way to render and / or handle the given
	 * rendering object properly. This existential check has to return <tt>true</tt> only if {@link #showElement(Object)} can be invoked with
	 * the remaining consequence of the method call is a change of the view body.
	 *
	 * @param content to be presented in the view area.
	 * @return true if the content is supported.
	 */
	default public boolean showsElement(final Object content) {
		// Keep this in step with showElement: returning true here promises that showElement
		// changes the view body.
		return false;
	}

	/**
	 * Presents a content in the current view body.
	 *
	 * @param element to be presented.
	 * @return true if view provides at least skeletal capacities for content presentation.
	 */
	default boolean showElement(final Object element) {
		// By default nothing is presented and false is returned.
		return false;
	}
}
