package de.evbenia.forms.ui.config.view;

import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.text.EditListener;

/**
 * Interface for editable figures
 */
public interface IEditableFigure {

	/**
	 * Enables the edit mode.
	 * 
	 * @param me the originating MouseEvent
	 */
	public void enableEdit(MouseEvent me);

	/**
	 * @param evtl must be added to receive edit events
	 */
	public void addEditListener(EditListener evtl);

	/**
	 * @param evtl must be removed from the edit listener list
	 */
	public void removeEditListener(EditListener evtl);

}
