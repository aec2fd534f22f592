package de.evbenia.core.ui.presentation;

import javafx.beans.binding.StringExpression;

/**
 * A small interface which advertises the capability of exposing an observable StRing property which represents changing statistics.
 *
 */
public interface IStatisticsProvider {

	/**
	 * Get a property exposing the "permanent" status changes of the particular implementor. 
	 * @return The statistical property.
	 */
	StringExpression getStatusTextProperty();
	
}
