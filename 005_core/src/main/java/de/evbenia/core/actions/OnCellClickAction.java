package de.evbenia.core.actions;

/**
 * This type of action can be called by clicking on a cell in a table.
 *
 */
public class OnCellClickAction extends ActionKey {

	/**
	 * The id must not be null; ActionKey rejects it.
	 */
	public OnCellClickAction(String id) {
		super(id);
	}
}
