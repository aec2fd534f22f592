/*
 * Reduces a sequence of elements to its final element, returning a one-element list, or an empty
 * list when the input is empty. Validation only requires that operands or a parent are present
 * (through checkEitherParametersOrParent), and it accepts operands of any type because
 * checkOperandType does nothing. The first operand, when one exists, is handed to the base class
 * through getFirstOperandIfApplicable.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of the last(.) function to extract the last element from a sequence of elements.
 */
public class LastFunction extends AbstractListFunction implements IVectorFunction {

	public LastFunction(Functions token) {
		super(token);
	}

	@Override
	protected IOperand getFirstOperandIfApplicable() {
		// With no operands, null is returned instead of letting get(0) throw on the empty list.
		if(!this.operands.isEmpty()) return this.operands.get(0);
		return null;
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		// Exactly one mandatory parameter is declared, of kind TypeRelPropOrParent.
		return Arrays.asList(ParamDefinition.TypeRelPropOrParent);
	}

	@Override
	public List<ParamDefinition> getOptionalParameter() {
		return Arrays.asList(ParamDefinition.RelProp);
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		this.checkEitherParametersOrParent();
	}

	@Override
	public void checkOperandType(IOperand operand, int paramPos) throws ValidationFailedException {}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		// A new list is built, so the caller's input list stays unchanged; for the input [a, b,
		// c], size 3 gives index 2, and the result is [c].
		List<IElement> results = new ArrayList<IElement>();
		// An empty input gives an empty result.
		if(!elements.isEmpty())
			results.add(elements.get(elements.size() - 1));
		return results;
	}

}
