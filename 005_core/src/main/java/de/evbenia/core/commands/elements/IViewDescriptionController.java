package de.evbenia.core.commands.elements;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.undo.UndoManager;

/** Implemented by controllers that provide a view description and an undo manager.
 *
 */
public interface IViewDescriptionController<V extends IViewDescription>{
	UndoManager getUndoManager();
	V getViewDescription();

	/** Returns true if stage has changed. */
	default boolean commitChanges() {
		// By default nothing is committed and no change is reported.
		return false;
		
	}
}
