package de.evbenia.tableview.ui.explorer.control;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.EventType;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.config.control.TableConfigController;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the controllers of the views opened from the view explorer, and names the events sent
 * before the explorer's context menus open (data: a {@link MenuActionDTO}), so that other parts can
 * add their entries.
 */
public class ExplorerViewController {

	public static final EventType ABOUT_TO_OPEN_BG_CONTEXT_MENU = new EventType();
	public static final EventType ABOUT_TO_OPEN_SECTION_CONTEXT_MENU = new EventType();
	public static final EventType ABOUT_TO_OPEN_ENTRY_CONTEXT_MENU = new EventType();

	/** Text of the context menu entry deleting a view. */
	public static final II18nMsg DELETE_VIEW_KEY = I18NKeys.deleteView;
	/** Text of the context menu entry copying a view. */
	public static final II18nMsg COPY_VIEW_KEY = I18NKeys.copyView;

	private final List<TableConfigController> controllers = new ArrayList<TableConfigController>();

	/**
	 * @return the registered controller of the given description, or null
	 */
	public synchronized TableConfigController getController(IViewDescription desc) {
		for (TableConfigController controller : controllers)
			if (controller.getDesc() == desc)
				return controller;
		return null;
	}

	/**
	 * Registers the controller of an opened view; it replaces the one registered for its description.
	 */
	public synchronized void addViewController(TableConfigController controller) {
		controllers.remove(getController(controller.getDesc()));
		controllers.add(controller);
	}
}
