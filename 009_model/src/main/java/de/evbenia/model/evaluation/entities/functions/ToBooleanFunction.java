/*
 * Converts each input element to a BooleanElement holding that element's own boolean value,
 * keeping input order and length. Validation accepts any operand type and rejects only a missing
 * operand.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.BooleanElement;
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
 * The toBoolean() function converts its elements to boolean values.
 */
public class ToBooleanFunction extends AbstractBooleanFunction implements IVectorFunction {

	/**
	 * Creates a concrete instance of the given token.
	 * 
	 * @param token
	 *            Enum entry.
	 */
	public ToBooleanFunction(Functions token) {
		super(token);
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.AnyOrParent);
	}

	@Override
	public List<ParamDefinition> getOptionalParameter() {
		return Arrays.asList(ParamDefinition.Any);
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		checkEitherParametersOrParent();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		// Only null is rejected; the operand's type is not checked, since any element is
		// converted.
		if (operand == null) {
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		}
	}

	/**
	 * Results are new elements in a new list; the input list is not modified.
	 */
	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {

		List<IElement> results = new ArrayList<>();
		for (IElement element : elements) {
			// The conversion rule is whatever getBooleanValue defines for the element's own type;
			// no element is skipped, so there is one result per input.
			results.add(new BooleanElement(element.getBooleanValue()));
		}
		return results;
	}
}
