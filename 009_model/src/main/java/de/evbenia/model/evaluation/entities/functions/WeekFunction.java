/*
 * Returns the calendar week number for each date or numeric operand, or for the current day when
 * there is no operand. Dates are used as they are once IDataWrapper layers are stripped. Numbers
 * are first turned into a date through DateElement's int constructor. Each input yields one
 * integer element, in operand order.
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

public class WeekFunction extends AbstractNumericFunction {

	public WeekFunction(Functions typ) {
		super(typ, false);
		
		isInteger = true;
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
	public void checkErrors(ValidationContext context) throws ValidationFailedException {
		
		checkParentNotNumeric();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		
		if(operand == null) {
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		}
		
		// Both date and numeric operands pass, though the declared parameters are numeric, and any
		// other type fails with DATE_OR_NUMBER_EXPECTED.
		if(!((operand.isDateType() || operand.isNumericType()))) {
			throw new ValidationFailedException(ValidationError.DATE_OR_NUMBER_EXPECTED);
		}
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> operands, EvaluationContext context) {

		List<IElement> values = new ArrayList<>();
		
		// WEEK_OF_YEAR follows the default locale's first day of week and minimal days in the
		// first week, so one date can give different numbers under different locales.
		Calendar cal = Calendar.getInstance();
		
		IntegerElement v = null;
		
		int week = 0;
		
		
		if(operands.size() > 0) {
			
			for(IElement element : operands) {
				
				while(element instanceof IDataWrapper) {
					element = (IElement) ((IDataWrapper)element).getElement();
				}
				
				if(element instanceof DateElement) {
										
					cal.setTime((Date) element.getValue());
					
				} else {
					
					// Any element that is not a DateElement is read as a number, truncated by
					// intValue, and turned into a date by DateElement.
					Date date = (Date) new DateElement(element.getNumberValue().intValue()).getValue();
					cal.setTime(date);
				}
				
				week = cal.get(Calendar.WEEK_OF_YEAR);
				
				v = new IntegerElement(week);
				values.add(v);
			}
			
		} else {
			
			// With no operands the week of DateUtil.today is used, so the result always holds at
			// least one entry.
			cal.setTime(DateUtil.today());
			week = cal.get(Calendar.WEEK_OF_YEAR);
			
			v = new IntegerElement(week);
			values.add(v);
		}
		
		
		return values;
	}

}
