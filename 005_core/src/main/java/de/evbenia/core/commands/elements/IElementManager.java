package de.evbenia.core.commands.elements;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.undo.UndoManager;

/**
 * An IElementManager is responsible to let an UndoManager handle a transaction.
 *
 */
public interface IElementManager {
	
	UndoManager getUndoManager();

	/**
	 * By default every command type is allowed in every context.
	 */
	default  boolean isAllowed(CommandType commandType, JobContext ctx) {
		return true;
	}

	/**Subclasses should re-implement. Called by CopyElementJob.
	 * @param element
	 * @return new element
	 */
	default IManaged copyElement (IManaged element) {
			// By default nothing is copied and null is returned.
			return null;
		}
}
