package de.evbenia.core.explorer;

import de.evbenia.core.utils.ChangeTrigger;

/**
 * In addition to parameter entries the actual type must be informed in order to define decisions about the filter
 * options shown.
 */
public interface IParameterHandler {

	/**
	 * May be set in order to inform that a parameter is to be used. The trigger will receive the entry requiring
	 * parameters.
	 */
	static ChangeTrigger<IParameterHandler> requireParameterSelection = new ChangeTrigger<IParameterHandler>();

	/**
	 * Get the informal description of the type.
	 *
	 * @return the parameter type
	 */
	String getParametricCategoryString();

	/**
	 * Provide information that the filter popup to select parameter values is to be shown.
	 *
	 * @return continuation after select action: true, denial after dismissing: false
	 */
	boolean requestFilterValues();

}
