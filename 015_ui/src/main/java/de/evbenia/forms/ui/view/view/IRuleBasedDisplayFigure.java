package de.evbenia.forms.ui.view.view;

import de.evbenia.forms.ui.config.facades.WidgetFacade;
import de.evbenia.forms.ui.view.control.FormField;

/**
 * Common interface for all figures that know their related data object from which they take their values, e.g.,
 * table cell widgets, and labels.
 */
public interface IRuleBasedDisplayFigure {

	/**
	 * Retrieves the config object related to this figure.
	 * 
	 * @return the config object
	 */
	WidgetFacade getFacade();
	
	/**
	 * Assigns the element data to the figure where this stuff is shown.
	 * 
	 * @param element the field data for this widget
	 */
	void setContent(FormField element);

}
