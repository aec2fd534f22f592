package de.evbenia.core.ui.tabbedviews.view;

import de.evbenia.core.ui.presentation.IActivatable;

import javafx.beans.property.ObjectProperty;

/**
 * Must be implemented by the workbench.
 *
 */
public interface IViewTabWindow {

	/**
	 * @return the view position in the window, especially for drag and drop hosting
	 */
	public ViewFrameBlock getRootBlock();

	/**
	 * @return the presenter currently belonging to the active elements.
	 */
	public ObjectProperty<IActivatable> getActiveArea();
}
