/*
 * Computes remainders of integer division, with the last operand as divisor. With one operand the
 * input elements are the dividends; with more, every operand but the last is evaluated per element
 * to produce them. The divisor must evaluate to exactly one value, and both divisor and dividends
 * are rounded to whole numbers before each remainder becomes an integer element. Validation allows
 * more than one parameter only when the parent is not numeric.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A function that calculates the remainder of an integer division;
 * the last operand is used as the divisor
 */
public class ModFunction extends AbstractNumericFunction{
	
	public ModFunction(Functions token) {
    	super(token, false);
    	isInteger = true;
    	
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
		checkOneParamParentIsNumeric();
    }

	@Override
	public void checkOperandType(IOperand operand, int index) 
			throws ValidationFailedException
	{
		if (operand == null)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		
		// with a numeric parent only one parameter is allowed
		if (index > 0 && parent != null && parent.isNumericSegment())
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		
		if (!operand.isNumericType())
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
		
	}
	
	@Override
	protected boolean useElementsFromInput()
	{
		// With a single operand that operand is the divisor, so the dividends must come from the
		// input; with two or more, evaluateOperandsToInputList provides them.
		if (operands.size() <= 1)
			return true;
		else
			return false;
	}
	
	@Override
	protected List<IElement> evaluateOperandsToInputList (IElement element, EvaluationContext ctx)
		throws EvaluationException
	{		
		ArrayList<IElement> results = new ArrayList<>();
		// The loop stops before the last operand, which is kept for the divisor; with operands a,
		// b and d only a and b are evaluated against the element.
		for (int i = 0; i < operands.size() -1; i++)
			results.addAll(Evaluator.evaluateElement(element, operands.get(i), ctx));
		return results;
	}
	
	@Override
	protected List<IElement> evaluateFunction (List<IElement> elements, EvaluationContext ctx) 
		throws EvaluationException
	{
		// No operands means no divisor, so an empty list is returned.
		if (operands.isEmpty())
			return new ArrayList<IElement>();
		
		List<IElement> results = operands.get(operands.size() -1).evaluate(elements, ctx);
		// Zero or several divisor values are rejected with UniqueNumberExpected.
		if (results.size() != 1)
		{
			throw new EvaluationException(EvaluationMessage.UniqueNumberExpected);
		}
		else
		{
			// Rounding happens before the zero check, so a divisor of 0.4 rounds to 0 and fails
			// with DIV0, while 2.6 becomes 3.
			long divisor = Math.round(results.get(0).getNumberValue().doubleValue());
			
			if (divisor == 0)
				throw new EvaluationException(EvaluationMessage.DIV0);
			
			results = new ArrayList<IElement>();
			
			for (IElement element : elements)
			{
				if (element == null)
					continue;

				// Java's % keeps the sign of the dividend: 7.6 rounds to 8 and 8 % 3 gives 2,
				// while -7 % 3 gives -1.
				long value = Math.round(element.getNumberValue().doubleValue());

				results.add(new IntegerElement(Long.valueOf(value % divisor)));
			}	
		}
		return results;
	}
}
