package de.evbenia.model.evaluation.entities.operands;

/**
 * A category of parameters of a rule (a named filter category or an input), for which the user
 * selects a value before evaluation.
 */
public interface IParameterCategory {

	/**
	 * Returns the name of this category.
	 *
	 * @return the name
	 */
	public String getName();

	/**
	 * Returns whether predefined values exist to choose from.
	 *
	 * @return true if values are offered, false for free input
	 */
	public boolean hasParameterValues();
}
