package de.evbenia.core.ui.dnd;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.graphics.Point;

/**
 * Takes elements dropped on an {@link IDropTarget}.
 */
public interface IDropHandler {

	/**
	 * @param sourceCtx the elements dragged
	 * @param targetCtx the context of the target
	 * @param relPt drop location relative to the target
	 * @param copy whether the elements are to be copied
	 * @param link whether the elements are to be linked
	 * @param pos position relative to a target element
	 */
	void handleDropedElements(ActivityContext sourceCtx, ActivityContext targetCtx, Point relPt, boolean copy,
			boolean link, int pos);
}
