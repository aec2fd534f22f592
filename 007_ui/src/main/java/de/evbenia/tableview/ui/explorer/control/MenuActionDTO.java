package de.evbenia.tableview.ui.explorer.control;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.activities.MenuElementContainer;

/**
 * Data of the events sent before a context menu of the view explorer opens: the menu to adapt and
 * what the user may do.
 */
public class MenuActionDTO {

	/** The entries of the menu about to open. */
	public MenuElementContainer menu;
	/** The context of the menu: its primary element is the clicked entry (or section name). */
	public ActivityContext context;
	public boolean isRegisteredUser;
	public boolean canDelete;
}
