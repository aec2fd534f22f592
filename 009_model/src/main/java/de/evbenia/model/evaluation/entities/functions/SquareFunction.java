/*
 * Squares each non-null input number and returns one result per kept element, in input order.
 * Operands must be numeric. evaluateFunction reads the inherited useInteger flag to choose between
 * integer and decimal result elements.
 */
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
 * The square() function calculates for any input segment in the path or given
 * as an operand parameter the product of this input size with itself.
 */
public class SquareFunction extends AbstractNumericFunction {

	/**
	 * Creates a concrete instance of the given token.
	 * 
	 * @param token
	 *            Enum entry.
	 */
	public SquareFunction(Functions token) {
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
		// Null and non-numeric operands fail with separate errors, checked in that order.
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

		for (IElement element : elements) {
			// Null entries are skipped without a placeholder, so the results can be shorter than
			// the input.
			if (element == null) {
				continue;
			}

			double value = element.getNumberValue().doubleValue();
			// The product is formed in double precision, e.g. 3 gives 9.0 and -1.5 gives 2.25, so
			// the sign of the input is lost.
			double result = value * value;

			// With useInteger set, the double is boxed and passed to IntegerElement; otherwise it
			// is kept as a DecimalElement.
			if (useInteger) {
				results.add(new IntegerElement(Double.valueOf(result)));
			} else {
				results.add(new DecimalElement(result));
			}
		}
		return results;
	}
}
