/*
 * Counts the elements of its evaluated input and returns that count as one integer element; empty
 * input gives 0. Validation requires a type or relation parameter, or a parent when none is given.
 * Beyond that, it only rejects a missing operand.
 */
package de.evbenia.model.evaluation.entities.functions;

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

public class SizeFunction extends AbstractNumericFunction
{
	public SizeFunction(Functions functionName)
	{
		super(functionName, false);
		
		// Flags integer results, matching the IntegerElement returned.
		this.isInteger = true;
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters()
	{
		return Arrays.asList(ParamDefinition.TypeRelOrParent);
	}
	
	@Override
	public List<ParamDefinition> getOptionalParameter()
	{
		return Arrays.asList(ParamDefinition.Relation);
	}
	
	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException
	{
		checkEitherParametersOrParent();
	}
	
	@Override
	public void checkOperandType(IOperand param, int counter) throws ValidationFailedException
	{
		if (param == null)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);		
	}
		
	@Override
	protected List<IElement> evaluateFunction(List<IElement> evaluatedInput, EvaluationContext ctx)
	{	
		List<IElement> results = new ArrayList<IElement>();
		// Duplicates are counted, so three elements with equal values still give 3.
		results.add(new IntegerElement(evaluatedInput.size()));
		
		return results;		
	}	
}
