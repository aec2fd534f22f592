package de.evbenia.model.evaluation.entities.operands;

import java.util.List;

/**
 * Holder of parsed rule paths, e.g. a view configuration with its columns and variables.
 */
public interface IOperandsContainer {

	/**
	 * Returns all paths this container evaluates.
	 *
	 * @return the paths
	 */
	public List<IOperand> getPaths();
}
