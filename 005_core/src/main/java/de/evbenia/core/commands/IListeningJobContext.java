package de.evbenia.core.commands;

import javafx.beans.value.ChangeListener;

/** {@link CommandType}s and internal {@link Job}s offer many possibilities to implement the command and/or the context.
 * This interface is for contexts that cannot utilize the properties as parameters but the command should listen to changes.
 *
 */
public interface IListeningJobContext
{
	/**
	 * The listener's new value is the newly focused element. ListeningCommandType adds one per
	 * context and removes it on release.
	 */
	void addFocusListener(ChangeListener<Object> listener);
	void removeFocusListener(ChangeListener<Object> listener);
}
