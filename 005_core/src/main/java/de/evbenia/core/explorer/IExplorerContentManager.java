package de.evbenia.core.explorer;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.utils.ChangeTrigger;

/**
 * Provides the necessary interface to deliver content to the EVBENIA explorer panels.
 */
public interface IExplorerContentManager {

	/**
	 * Get all the explorer containers directly referenced. Keep in mind that there are also nested ones.
	 *
	 * @return the list containing the containers
	 */
	TransactionalList<? extends ExplorerEntryContainer> getSections();

	/**
	 * If the EVBENIA structure has been loaded from file, this triggers the change.
	 *
	 * @return the trigger triggering the content
	 */
	ChangeTrigger<Void> structureLoadedTrigger();

	/**
	 * Trigger notifying if any element has been created. In general this is related to resetting the content (unused
	 * elements get cleared here if unused) and reset the actual selection in the EVBENIA explorer.
	 *
	 * @return trigger that else holds the newly created element if used by contextual menu
	 */
	ChangeTrigger<? extends IExplorerEntry> elementCreatedTrigger();

	/**
	 * Get implementation local index of entry.
	 *
	 * @param entry
	 *            explorer entry
	 * @return -1 if not found
	 */
	int getIndex(IExplorerEntry entry);
}
