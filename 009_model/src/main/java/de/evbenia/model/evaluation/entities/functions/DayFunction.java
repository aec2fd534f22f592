/*
 * Returns the day of the month for each input element. Data wrappers are unwrapped first; date
 * elements are read directly, while any other element's number is truncated to an int and turned
 * into a date by the DateElement int constructor. With no input elements, the result is today's
 * day of the month. Validation accepts operands of date or numeric type only.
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

/**
 * Implementation of the day(.) function for getting the day part of a date.
 */
public class DayFunction extends AbstractNumericFunction {

	public DayFunction(Functions token) {
		super(token, false);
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
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		this.checkParentNotNumeric();
	}

	@Override
	public void checkOperandType(IOperand operand, int paramPos) throws ValidationFailedException {
		if(operand == null) throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		// A null operand has already failed with OPERAND_EXPECTED, so this check sees a real
		// operand and accepts date or numeric types only.
		if (!operand.isDateType() && !operand.isNumericType()) throw new ValidationFailedException(
				ValidationError.DATE_OR_NUMBER_EXPECTED);
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		// One Calendar in the default time zone is reused for every element; each setTime fully
		// replaces the previous time, so no value carries over between elements.
		Calendar cal = Calendar.getInstance();
		if (elements.size() > 0) {
			for (IElement element: elements) {
				while(element instanceof IDataWrapper) element = (IElement) ((IDataWrapper<?>)element).getElement();
				// By this point, all nested IDataWrapper layers have been removed, so the type
				// test sees the wrapped element itself.
				if (element instanceof DateElement) {
					cal.setTime((Date)element.getValue()); 
				} else {
					// The date produced from the integer is whatever the DateElement int
					// constructor builds; only its Date value is used here.
					Object value = new DateElement(Integer.valueOf(element.getNumberValue().intValue())).getValue();
					cal.setTime((Date)value);	
				}
				// DAY_OF_MONTH is 1-based, so the values range from 1 to 31; one integer is added
				// per input element, in input order.
				results.add(new IntegerElement(cal.get(Calendar.DAY_OF_MONTH)));
			}
			return results;
		} else {
			// An empty input does not give an empty result: it gives a single element holding
			// today's day of the month.
			cal.setTime(DateUtil.today());
			results.add(new IntegerElement(cal.get(Calendar.DAY_OF_MONTH)));
			return results;
		}
	}

}
