package de.evbenia.core.ui.tabbedviews.view;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.EventType;

/**
 * View area that can show its configuration instead of its content, and may be scaled.
 */
public interface IConfigurableViewArea extends IViewArea {

	/**
	 * A notification type with the following data: the view area activated
	 */
	EventType VIEW_ACTIVATED = new EventType();

	/**
	 * A notification type with the following data: the view area closed
	 */
	EventType VIEW_CLOSED = new EventType();

	/**
	 * @return the title shown in the view's tab
	 */
	II18nMsg getTitle();

	/**
	 * @return the object whose access rights decide what the user may do in the view
	 */
	Object getAccessControlKey();

	boolean canShowConfig();

	boolean isShowingConfig();

	/**
	 * @param show true to show the configuration, false to show the content
	 * @param animate whether to animate the change
	 * @return true if the change was made
	 */
	boolean showConfig(boolean show, boolean animate);

	/**
	 * @return true if the view can be shown enlarged or reduced
	 */
	boolean canScale();
}
