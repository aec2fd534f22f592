/*
 * Builds a single date element from three numeric operands taken as year, month and day.
 * Validation rejects fewer than three operands and any operand that is non-numeric or in a fourth
 * position. Evaluation reads the first result of each operand, truncates it to an int and passes
 * the three values to the DateElement constructor; any failure along the way becomes a NotADate
 * evaluation error.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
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
import java.util.List;

/**
 * Implementation of the date(.) function for building a date from year, month and day values.
 */
public class DateFunction extends AbstractDateFunction {

	public DateFunction(Functions token) {
		super(token);
	}
	
	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.Integer, ParamDefinition.Integer, ParamDefinition.Integer);
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		// Only the lower bound is checked here; a fourth operand is already rejected by
		// checkOperandType through its position.
		if(this.operands.size() < 3) throw new ValidationFailedException(ValidationError.MORE_PARAMETERS_EXPECTED);
	}

	@Override
	public void checkOperandType(IOperand operand, int paramPos) throws ValidationFailedException {
		// paramPos is zero-based, so positions 0, 1 and 2 are year, month and day, and position 3
		// or higher is refused.
		if(paramPos > 2) throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		if(operand == null || !operand.isNumericType()) throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);		
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<IElement>();
		int year = 1970, month = 1, day = 1;
		DateElement date = null;
		
		try {
			// Operands are evaluated in year, month, day order against the same input elements;
			// only the first element of each result is used, and intValue truncates, e.g. 2.9
			// becomes 2.
			year = operands.get(0).evaluate(elements, ctx).get(0).getNumberValue().intValue();
			month = operands.get(1).evaluate(elements, ctx).get(0).getNumberValue().intValue();
			day = operands.get(2).evaluate(elements, ctx).get(0).getNumberValue().intValue();
			date = new DateElement(year, month, day);
		} catch(Exception e) {
			// An empty operand result (get(0)), a missing number or an exception from the
			// DateElement constructor all end here, and the original exception is not passed on.
			throw new EvaluationException(EvaluationMessage.NotADate);
		}
		
		// The result list holds exactly one date element.
		results.add(date);
		return results;
	}

}
