package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;

/**
 * A parameter function whose selected value is a named filter group; the group's condition is
 * applied to the elements.
 */
public interface IFilterFunction extends IParameterFunction {

	/**
	 * Gets the condition of the filter group selected in the context.
	 *
	 * @param ctx the evaluation context
	 * @return the condition or null if nothing applies
	 */
	public IOperand getParametricCondition(EvaluationContext ctx);
}
