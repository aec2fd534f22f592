package de.evbenia.model.evaluation.entities.operands;

/**
 * A value that can be selected for an {@link IParameterCategory}.
 */
public interface IParameterValue {

	/**
	 * Returns the display name of this value.
	 *
	 * @return the name
	 */
	public String getName();
}
