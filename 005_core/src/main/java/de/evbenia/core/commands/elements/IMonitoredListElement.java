package de.evbenia.core.commands.elements;

import de.evbenia.core.logging.II18nMsg;

/**
 * Model classes in a list implement this to let
 * a {@link ReorderJob} return a description 
 * of the moved elements via {@link ReorderJob#getMsg()}.
 *
 */
public interface IMonitoredListElement {
	
	/**
	 * ReorderJob uses this message only when its reference element implements this interface.
	 * Otherwise it falls back to a generic list message.
	 */
	II18nMsg getListMessage();

}
