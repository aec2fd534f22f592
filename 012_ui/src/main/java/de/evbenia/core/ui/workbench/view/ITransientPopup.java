package de.evbenia.core.ui.workbench.view;

/**
 * Transient popups are used to display short-term information.
 * 
 */
public interface ITransientPopup {

	/**
	 * Close this transient popup window.
	 */
	void close();
	
}
