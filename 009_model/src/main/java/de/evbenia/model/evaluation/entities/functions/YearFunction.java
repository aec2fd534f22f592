/*
 * Returns the calendar year for each date or numeric operand, or the current year when there are
 * no operands. It follows the same flow as WeekFunction. IDataWrapper layers are stripped, numbers
 * become a date through DateElement's int constructor, and one reused Calendar supplies the year
 * for each result element.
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

public class YearFunction extends AbstractNumericFunction {

	public YearFunction(Functions typ) {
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
		
		if (operand == null) {
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		}

		// Dates and numbers both pass, and any other type fails with DATE_OR_NUMBER_EXPECTED.
		if (!((operand.isDateType() || operand.isNumericType()))) {
			throw new ValidationFailedException(ValidationError.DATE_OR_NUMBER_EXPECTED);
		}
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> operands, EvaluationContext context) {

		List<IElement> values = new ArrayList<>();

		// A single Calendar serves all operands, and setTime replaces its instant on every
		// iteration.
		Calendar cal = Calendar.getInstance();

		IntegerElement v = null;

		int year = 0;

		if (operands.size() > 0) {

			for (IElement element : operands) {

				while (element instanceof IDataWrapper) {
					element = (IElement) ((IDataWrapper) element).getElement();
				}

				if (element instanceof DateElement) {

					cal.setTime((Date) element.getValue());

				} else {

					// A fractional number is truncated by intValue before the conversion, so 3.9
					// and 3 produce the same date.
					Date date = (Date) new DateElement(element.getNumberValue().intValue()).getValue();
					
					cal.setTime(date);
				}

				// This is the full calendar year in the default time zone, unlike ToYearFunction,
				// which subtracts 1970.
				year = cal.get(Calendar.YEAR);

				v = new IntegerElement(year);
				values.add(v);
			}

		} else {

			// Empty input still yields one element, the year of DateUtil.today.
			cal.setTime(DateUtil.today());
			year = cal.get(Calendar.YEAR);

			v = new IntegerElement(year);
			values.add(v);
		}

		return values;
	}

}
