/*
 * Negates boolean input as a whole. evaluateFunction returns an empty list for empty input.
 * Otherwise it returns exactly one boolean: false when any input element is true, and true when
 * all are false. Validation requires a boolean parameter, or a parent when none is given.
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

public class NotFunction extends AbstractBooleanFunction implements IVectorFunction
{
	public NotFunction(Functions functionName)
	{
		super(functionName);
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters()
	{
		return Arrays.asList(ParamDefinition.Boolean);
	}
	
	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException 
	{
		// Passes when either a parameter or a parent supplies the values to negate.
		checkEitherParametersOrParent();
	}
	
	@Override
	public void checkOperandType(IOperand param, int parametersCounter) throws ValidationFailedException
	{
		if (param == null)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		
		if (!param.isBooleanType())
			throw new ValidationFailedException(ValidationError.BOOLEAN_EXPECTED);	
	}
 
	@Override
	protected List<IElement> evaluateFunction(List<IElement> evaluatedInput, EvaluationContext ctx)
	{
		List<IElement> matches = new ArrayList<IElement>();
		
		// if input is empty, then this operand must return empty too
		if (evaluatedInput.isEmpty())
			return matches;
		
		// Example: [false, true, false] stops at the second element and gives [false]; [false,
		// false] runs to the end and gives [true].
		for (IElement element : evaluatedInput)
		{
			if (!element.getBooleanValue())
				continue;
			
			// if one of the elements is TRUE, then NOT must return FALSE
			matches.add(new BooleanElement(false));
			return matches;
		}

		// if no true element was found, then NOT must return TRUE
		matches.add(new BooleanElement(true));
		return matches;
	}
}
