package de.evbenia.core.ui.workbench.view;

/**
 * Statusline items may belong to different sides and provide information and icons for
 * other widgets in the view.
 * 
 */
public interface IStatuslineItem {

	String getFigureKey ();
	
	/**
	 * Selects which side of the statusline the item belongs to.
	 */
	int getAlignment();
	
}
