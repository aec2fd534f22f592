/*
 * Takes the square root of each non-null input number and returns the results as decimals in input
 * order. Validation accepts only numeric operands. Evaluation stops with an exception at the first
 * value whose root is not a number.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Calculates the square root for each of the input segments or the result of
 * its parameters.
 */
public class SqrtFunction extends AbstractNumericFunction {

	/**
	 * Creates a concrete instance of the given token.
	 * 
	 * @param token
	 *            Enum entry.
	 */
	public SqrtFunction(Functions token) {
		super(token, false);
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.NumOrParent);
	}

	@Override
	public List<ParamDefinition> getOptionalParameter() {
		return Arrays.asList(ParamDefinition.Numeric);
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		checkEitherParametersOrParentIsNumeric();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		// Null is rejected before the numeric check, so a missing operand gets its own error.
		if (operand == null) {
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		} else if (!operand.isNumericType()) {
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
		}
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {

		List<IElement> results = new ArrayList<>();

		for (IElement element : elements) {
			// Null entries are dropped, so the result can be shorter than the input.
			if (element == null) {
				continue;
			}

			// Computed in double precision, e.g. 2 gives 1.4142135623730951 and 9 gives 3.0.
			double result = Math.sqrt(element.getNumberValue().doubleValue());

			// Math.sqrt yields NaN for negative or NaN input, e.g. -4, which ends the whole
			// evaluation rather than skipping the element.
			if (Double.isNaN(result))
				throw new EvaluationException(EvaluationMessage.NotANumber);

			results.add(new DecimalElement(result));
		}
		return results;
	}
}
