/*
 * Computes the calendar month, 1 to 12, of each input value, or of today when the input is empty.
 * evaluateFunction unwraps data wrappers around each element and takes a DateElement's Date
 * directly. Any other element's number is turned into a DateElement first. The month is then read
 * through one shared Calendar. Validation accepts date or numeric operands and also runs
 * checkParentNotNumeric.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.core.utils.DateUtil;
import de.evbenia.model.elements.entities.DateElement;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MonthFunction extends AbstractNumericFunction
{
	public MonthFunction(Functions functionName)
	{
		super(functionName, false);
		
		// Marks the result as integer-typed, matching the IntegerElement values that
		// evaluateFunction produces.
		this.isInteger = true;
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
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException
	{
		checkParentNotNumeric();
	}
	
	@Override
	public void checkOperandType(IOperand param, int counter) throws ValidationFailedException
	{
		if (param == null)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		
		if (!(param.isDateType() || param.isNumericType()))
			throw new ValidationFailedException(ValidationError.DATE_OR_NUMBER_EXPECTED);
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> evaluatedInput, EvaluationContext ctx)
	{		
		List<IElement> results = new ArrayList<IElement>();
		// One Calendar serves every element; setTime replaces its time before each read, so no
		// value carries over from one element to the next. It uses the default time zone and
		// locale.
		Calendar cal = Calendar.getInstance();
		Date value;
		
		if (evaluatedInput.size() > 0)
		{
			// each input must be accessed separately and the result must append on the result list
			for (IElement element : evaluatedInput)
			{
				// A wrapper can hold another wrapper, so the loop unwraps until a plain element
				// remains.
				while (element instanceof IDataWrapper)
					element = (IElement) ((IDataWrapper)element).getElement();
				
				if (element instanceof DateElement)
				{
					cal.setTime((Date) element.getValue());
				}
				else
				{
					// A non-date element must supply a number; its value is cut to an int before
					// the DateElement constructor turns it into a date.
					DateElement constant = new DateElement(element.getNumberValue().intValue());
					value = (Date) constant.getValue();
					cal.setTime(value);
				}				
				
				// Calendar.MONTH counts from 0, so a March date gives 2 and the result is 3; there
				// is one result per input element, in input order.
				results.add(new IntegerElement(cal.get(Calendar.MONTH) + 1));
			}
			return results;
		}
		
		// use "today"
		cal.setTime(DateUtil.today());
		results.add(new IntegerElement(cal.get(Calendar.MONTH) + 1));		
		return results;
	}
}
