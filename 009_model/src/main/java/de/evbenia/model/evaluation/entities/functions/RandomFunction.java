/*
 * Produces one random integer per evaluation. It draws below the upper bound given by the single
 * integer parameter. With no parameter, or one that yields nothing, it draws from the whole int
 * range. Validation allows at most one parameter, and it must be of integer type.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

public class RandomFunction extends AbstractNumericFunction
{
	public RandomFunction(Functions functionName)
	{
		super(functionName, false);
		
		// Flags integer results, matching the IntegerElement returned.
		this.isInteger = true;
	}

	@Override
	public void checkOperandType(IOperand param, int parametersCounter) throws ValidationFailedException
	{	
		if (param == null)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		
		// Only the first parameter, counter 0, is accepted; any further one is rejected.
		if (parametersCounter > 0)
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		
		// A bound whose resulting type is not the integer type, such as a decimal, is rejected
		// here.
		if (!(param.getResultingType() instanceof IntegerTypeDefinition))
			throw new ValidationFailedException(ValidationError.INTEGER_EXPECTED);
	}

	@Override
	protected boolean useElementsFromInput() {
		return true;
	}
	
	@Override
	public List<IElement> evaluateFunction(List<IElement> evaluatedInput, EvaluationContext ctx) throws EvaluationException
	{
		List<IElement> results = new ArrayList<IElement>();
		Calendar cal = new GregorianCalendar(); // get a Calendar object based on the current time
		// Seeded by the default constructor. It is used only when no bound is available; the bounded
		// path uses Math.random.
		Random random = new Random();
		
		// calculate a random integer value below the given upper bound
		if (operands.size() > 0)
		{
			IOperand productL = operands.get(0);
			
			// The bound is evaluated against the current input, and only its first value counts.
			List<IElement> paramList = productL.evaluate(evaluatedInput, ctx);
			if (!paramList.isEmpty())
			{
				// Math.random lies in [0, 1), so a bound of 6 gives a product in [0, 6) that
				// floors to 0 through 5; a bound of 0 always gives 0.
				double randomValue = Math.floor(Math.random() * paramList.get(0).getNumberValue().intValue());
				results.add(new IntegerElement(randomValue));				
				return results;
			}				
		}

		// nextInt can return any int value, negatives included.
		results.add(new IntegerElement(random.nextInt()));
		return results;		
	}	
}
