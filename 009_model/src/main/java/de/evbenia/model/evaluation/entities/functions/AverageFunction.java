/*
 * Computes the arithmetic mean of the number values in its input list and returns it as a single
 * element. Validation needs either numeric operands or a numeric parent, and rejects null or
 * non-numeric operands. The element's kind depends on the actual values: an integer element when
 * the sum divides evenly by the count, a decimal element otherwise.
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
 * Calculates the average of number parameters.
 */
public class AverageFunction extends AbstractNumericFunction
{
	
	public AverageFunction(Functions token)
	{
		// Operand types are not checked for integers, so initialize sets the declared type from
		// isInteger or a numeric base type.
		super(token, false);
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters()
	{
		return Arrays.asList(ParamDefinition.NumOrParent);	
	}
	
	@Override
	public List<ParamDefinition> getOptionalParameter()
	{
		return Arrays.asList(ParamDefinition.Numeric);	
	}
	
	@Override
	public  void checkErrors(ValidationContext ctx) throws ValidationFailedException
	{
		checkEitherParametersOrParentIsNumeric();
	}
	
	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException
	{
		if (operand == null)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		if (!operand.isNumericType())
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
	}
	
	@Override
	protected java.util.List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx)
	{
		List<IElement> results = new ArrayList<IElement>();
		
		double sum = 0;
		int size = 0;
		for (IElement element : elements)
		{
			// Every element must supply a number value; values are summed as doubles.
			sum += element.getNumberValue().doubleValue();
			size++;
		}
		if (size > 0)
		{
			// Values 2 and 4: sum 6, 6 % 2 is 0, integer 3. Values 1 and 2: sum 3, remainder 1,
			// decimal 1.5.
			if (sum % size == 0)
				results.add(new IntegerElement(Double.valueOf(sum/size)));
			else
				results.add(new DecimalElement(sum/size));
		}
		else
			results.add(new IntegerElement(0));
		
		return results;
	}
	
}
