/*
 * Converts each input element's numeric value to a DateElement, one per input element, in input
 * order. Validation rejects a missing operand first and then any operand that is not numeric.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The toDate() function converts its numeric elements to date values.
 */
public class ToDateFunction extends AbstractDateFunction implements IVectorFunction {

	/**
	 * Creates a concrete instance of the given token.
	 * 
	 * @param token
	 *            Enum entry.
	 */
	public ToDateFunction(Functions token) {
		super(token);
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.NumOrParent);
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		checkEitherParametersOrParent();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		// Null gets its own error before the numeric check.
		if (operand == null) {
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		} else if (!operand.isNumericType()) {
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
		}
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {

		// A new list is built, leaving the input list unchanged.
		List<IElement> results = new ArrayList<>();
		for (IElement element : elements) {
			// The number is narrowed with intValue() before boxing, so a decimal such as 3.9
			// reaches DateElement as 3; how that integer maps to a date is up to DateElement.
			results.add(new DateElement(Integer.valueOf(element.getNumberValue().intValue())));
		}
		return results;
	}
}
