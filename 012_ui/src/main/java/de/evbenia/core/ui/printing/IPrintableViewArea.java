package de.evbenia.core.ui.printing;

/**
 * View area that can be printed.
 */
public interface IPrintableViewArea {

	/**
	 * Asks the view whether to print now, e.g. after asking the user.
	 * 
	 * @return true to print
	 */
	boolean initiatePrintRequest();

	/**
	 * Prints the view.
	 */
	void startPrinting();
}
