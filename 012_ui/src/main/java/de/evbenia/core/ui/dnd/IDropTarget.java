package de.evbenia.core.ui.dnd;

/**
 * Place where dragged elements can be dropped.
 */
public interface IDropTarget {

	/**
	 * @return the handler taking the dropped elements
	 */
	IDropHandler getDropHandler();
}
