/*
 * Computes the population standard deviation of all non-null input numbers and returns it as a
 * single decimal element. A first pass sums the values and counts them. A second pass adds up the
 * squared distances from the mean. That total is divided by the count, not by the count minus one.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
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
 * Calculates the standard deviation for a sequence of values given.
 */
public class StandardDeviationFunction extends AbstractNumericFunction {

	/**
	 * Creates a concrete instance of the given token.
	 * 
	 * @param token
	 *            Enum entry.
	 */
	public StandardDeviationFunction(Functions token) {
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
		if (operand == null) {
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		} else if (!operand.isNumericType()) {
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
		}
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {

		List<IElement> results = new ArrayList<>();

		// size counts only non-null elements, so nulls affect neither the mean nor the divisor.
		int size = 0;
		double sum = 0;
		double standardDeviation = 0.0;

		for (IElement element : elements) {
			if (element == null) {
				continue;
			}

			sum += element.getNumberValue().doubleValue();
			size++;
		}

		if (size > 0) {
			double avg = sum / size;

			for (IElement element : elements) {
				if (element == null) {
					continue;
				}

				// Example: 2, 4, 4, 4, 5, 5, 7, 9 has mean 5, and its squared distances from the
				// mean sum to 32.
				standardDeviation += Math.pow(avg - element.getNumberValue().doubleValue(), 2);
			}

			// Continuing the example, 32 / 8 = 4 and its root gives 2.0; a single value gives 0.0,
			// since its distance from its own mean is zero.
			standardDeviation = Math.sqrt(standardDeviation / size);
			results.add(new DecimalElement(standardDeviation));
		} else {
			// Empty or all-null input yields 0.0 instead of dividing by zero.
			results.add(new DecimalElement(0.0));
		}

		return results;
	}
}
