/*
 * Turns each date operand into a count of months from the start of year 1970, as integer elements
 * in operand order. Validation needs a date or the parent, allows further dates, and rejects null
 * or non-date operands. Evaluation strips IDataWrapper layers, reads year and month from one
 * reused Calendar, and fails the whole call at the first operand that is not a date.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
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
 * Ermittelt den Monat
 */
public class ToMonthFunction extends AbstractNumericFunction {

	public ToMonthFunction(Functions typ) {
		super(typ, false);

		isInteger = true;
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.DateOrParent);
	}

	@Override
	public List<ParamDefinition> getOptionalParameter() {
		return Arrays.asList(ParamDefinition.Date);
	}

	@Override
	public void initialize(ValidationContext context) {
		super.initialize(context);

		useInteger = true;
	}

	@Override
	public void checkErrors(ValidationContext context) throws ValidationFailedException {

		checkEitherParametersOrParentIsDate();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {

		// Null is rejected first, so isDateType is only ever called on a real operand.
		if (operand == null) {
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		}

		if (!operand.isDateType()) {
			throw new ValidationFailedException(ValidationError.DATE_EXPECTED);
		}
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> operands, EvaluationContext context) throws EvaluationException {

		List<IElement> values = new ArrayList<>();

		// One Calendar in the default time zone serves every operand, and setTime replaces its
		// instant each round, so nothing carries over from one date to the next.
		Calendar c = Calendar.getInstance();

		for (IElement element : operands) {

			// Wrappers can be nested, so they are peeled until a non-wrapper element remains, and
			// only then is the DateElement test made.
			while (element instanceof IDataWrapper) {
				element = (IElement) ((IDataWrapper) element).getElement();
			}

			if (element instanceof DateElement) {

				Date date = (Date) element.getValue();
				c.setTime(date);

				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);

				// Calendar.MONTH is zero-based, so YEAR 1971 with MONTH 2 gives (1971 - 1970) * 12
				// + 2 = 14, and any year before 1970 gives a negative count.
				IntegerElement v = new IntegerElement(((year - 1970) * 12) + month);
				values.add(v);

			} else {

				// The first non-date stops evaluation, and results collected so far are dropped.
				throw new EvaluationException(EvaluationMessage.NotADate);
			}
		}

		return values;
	}

}
