/*
 * Wraps the text form of each operand in a string element, one result per operand in the same
 * order. Validation accepts any operand type but allows only a single parameter.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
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

public class ToStringFunction extends AbstractStringFunction implements IVectorFunction {

	public ToStringFunction(Functions typ) {
		super(typ);

	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.AnyOrParent);
	}

	@Override
	public void checkErrors(ValidationContext context) throws ValidationFailedException {

		checkEitherParametersOrParent();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {

		// Index 0 is the only position allowed, and a second parameter fails with
		// NOT_ALLOWED_TOO_MANY_PARAMETERS. Null operands are not rejected here.
		if (index > 0) {
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		}
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> operands, EvaluationContext context) {

		List<IElement> values = new ArrayList<>();

		for (IElement element : operands) {

			// A null element becomes an empty string instead of failing, so the result list always
			// matches the operand count.
			IElement v = new StringElement(element != null ? element.getStringValue() : "");
			values.add(v);
		}

		return values;
	}

}
