package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IParameterCategory;
import de.evbenia.model.evaluation.entities.operands.IParameterValue;

import java.util.List;

/**
 * A function whose result depends on a value the user selects for its parameter category.
 */
public interface IParameterFunction extends IOperand {

	/**
	 * Returns the category the user selects a value for.
	 *
	 * @return the category
	 */
	public IParameterCategory getCategory();

	/**
	 * Returns the values that can be selected for the category.
	 *
	 * @param ctx the evaluation context
	 * @return the selectable values, or null if there are none
	 */
	public List<IParameterValue> getParameterValues(EvaluationContext ctx);
}
