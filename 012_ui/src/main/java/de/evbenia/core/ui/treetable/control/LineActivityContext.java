package de.evbenia.core.ui.treetable.control;

import de.evbenia.core.activities.ActivityContext;

/**
 * Context of an activity started on a line of a table.
 */
public class LineActivityContext extends ActivityContext {

	/** Manager of the table */
	public final TableManager mgr;

	/**
	 * @param primaryElement element of the line
	 * @param mgr manager of the table
	 */
	public LineActivityContext(Object primaryElement, TableManager mgr) {
		super(primaryElement);
		this.mgr = mgr;
	}
}
