/*
 * Produces the current date as a single DateElement and ignores the input elements. Validation
 * accepts a call without parameters. Any operand passed to checkOperandType fails it with
 * NOT_ALLOWED_PARAMETERS.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * today() gives the current date.
 */
public class TodayFunction extends AbstractDateFunction {

	public TodayFunction(Functions token) {
		super(token);
	}

	/**
	 * Nothing to check: the function needs neither operands nor a parent.
	 */
	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {}

	@Override
	public void checkOperandType(IOperand operand, int paramPos) throws ValidationFailedException {
		// Every operand offered for checking is rejected, whatever its position.
		throw new ValidationFailedException(ValidationError.NOT_ALLOWED_PARAMETERS);
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		// A single date, independent of the input elements.
		Calendar cal = Calendar.getInstance();
		// Calendar.getInstance uses the default time zone and locale. Its months count from zero,
		// so 1 is added: January gives 0 + 1 = 1.
		results.add(new DateElement(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
		return results;
	}
}
