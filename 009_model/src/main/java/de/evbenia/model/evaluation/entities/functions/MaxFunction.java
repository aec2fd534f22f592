/*
 * Reduces all non-null numeric input elements to their largest value, returned as a single-element
 * list. The mandatory parameter must be numeric or be replaced by a numeric parent, as checkErrors
 * and checkOperandType enforce. The maximum is computed in double and handed back as an integer
 * element when it is a whole number, otherwise as a decimal element.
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
 * A function that returns the maximum of the input.
 */
public class MaxFunction extends AbstractNumericFunction{

    public MaxFunction(Functions token) {
    	super(token, true);
	}


	@Override
    public List<ParamDefinition> getMandatoryParameters()
    {  
    	return  Arrays.asList(ParamDefinition.NumOrParent) ;
    }
	
	
	@Override
	public List<ParamDefinition> getOptionalParameter()
    { 
		return Arrays.asList(ParamDefinition.Numeric);
    }



	
	@Override
    public void checkErrors(ValidationContext ctx)
    		throws ValidationFailedException
    {
		checkEitherParametersOrParentIsNumeric();
    }

	@Override
	public void checkOperandType(IOperand operand, int index) 
			throws ValidationFailedException
	{
		if (operand == null)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		
		if (!operand.isNumericType())
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
		
	}

	@Override
	protected List<IElement> evaluateFunction (List<IElement> elements, EvaluationContext ctx) 
	{
		List<IElement> results = new ArrayList<>();
		// The first non-null element seeds max instead of this 0, so all-negative inputs such as
		// -5 and -2 give -2; with no non-null input the 0 stays and is returned.
		double max = 0;
		boolean first = true;

		for (IElement element : elements)
		{
			if (element == null)
				continue;

			if (first)
			{
				max = element.getNumberValue().doubleValue();
				first = false;
			}
			else
				max = Math.max(max, element.getNumberValue().doubleValue());
		}

		// whole numbers are returned as integer elements
		if (Double.valueOf(max).intValue() == max)
			results.add(new IntegerElement(Double.valueOf(max)));
		else
			results.add(new DecimalElement(max));

		// The result always holds exactly one element; the whole-number test goes through
		// intValue, which clamps, so 3.0 becomes an integer element, 2.5 a decimal one, and a
		// whole 5e9 beyond int range a decimal one too.
		return results;
	}
}
