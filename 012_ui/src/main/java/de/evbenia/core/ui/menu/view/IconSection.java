package de.evbenia.core.ui.menu.view;

import de.evbenia.core.activities.Activity;
import de.evbenia.core.activities.MenuElement;
import de.evbenia.core.activities.MenuElementContainer;
import de.evbenia.core.ui.figures.FigureBar;

/**
 * Row of {@link Icon}s, one for each activity of {@link #activityList}.
 */
public class IconSection extends FigureBar {

	/** The activities shown; call {@link #refresh()} after changing it */
	protected MenuElementContainer activityList = new MenuElementContainer();

	public IconSection() {
		super(2, 2, true);
	}

	/**
	 * Shows the activities of {@link #activityList} again.
	 */
	protected void refresh() {
		removeAll();
		for (MenuElement element : activityList.getElements())
			if (element instanceof Activity) {
				Icon icon = new Icon();
				icon.refresh((Activity) element);
				add(icon);
			}
	}
}
