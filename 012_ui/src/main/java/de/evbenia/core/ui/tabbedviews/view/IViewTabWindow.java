package de.evbenia.core.ui.tabbedviews.view;

import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.workbench.view.StatuslineArea;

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

	/**
	 * @return the status line of the window, holding the entries of the active view
	 */
	public default StatuslineArea getStatuslineArea() {
		return StatuslineArea.getDefault(this);
	}
}
