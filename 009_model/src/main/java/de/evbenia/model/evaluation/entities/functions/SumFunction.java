package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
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
 * The sum() function adds the size of all segments in the input or the result
 * of the parameters and retrieves the addition as operand result. If the
 * arguments result in integers then integer arithmetic is assumed. Otherwise
 * decimals are returned.
 */
public class SumFunction extends AbstractNumericFunction {

	/**
	 * Creates a concrete instance of the given token.
	 * 
	 * @param token
	 *            Enum entry.
	 */
	public SumFunction(Functions token) {
		// evaluateFunction does not read this flag. It decides the result type from the elements
		// themselves.
		super(token, true);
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
		}
		if (!operand.isNumericType()) {
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
		}
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {

		List<IElement> results = new ArrayList<>();
		boolean isInteger = true;
		double sum = 0;

		// Empty input still yields one element: the integer 0.
		for (IElement element : elements) {
			if (element == null) {
				continue;
			}

			// A single non-integer element switches the whole sum to decimal.
			isInteger &= element.isIntegerType();
			sum += element.getNumberValue().doubleValue();
		}

		// intValue saturates at the int range, so an all-integer sum of 3e9 fails this test and is
		// returned as a decimal instead of an overflowed integer.
		if (isInteger && sum == Double.valueOf(sum).intValue()) {
			results.add(new IntegerElement(Double.valueOf(sum)));
		} else {
			results.add(new DecimalElement(sum));
		}

		return results;
	}
}
