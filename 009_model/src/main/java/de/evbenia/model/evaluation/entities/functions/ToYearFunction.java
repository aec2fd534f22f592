/*
 * Turns each date operand into its year counted from 1970, as integer elements in operand order.
 * It follows the same steps as ToMonthFunction. A date or the parent is required and further dates
 * are optional, while null and non-date operands fail validation. Evaluation strips IDataWrapper
 * layers and reads the year from one reused Calendar.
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
 * Ermittelt das Jahr
 */
public class ToYearFunction extends AbstractNumericFunction {
	
	
	public ToYearFunction(Functions typ) {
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
	public void checkErrors(ValidationContext context) throws ValidationFailedException {
		
		checkEitherParametersOrParentIsDate();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		
		if(operand == null) {
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		}
		
		if(! operand.isDateType()) {
			throw new ValidationFailedException(ValidationError.DATE_EXPECTED);
		}
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> operands, EvaluationContext context) throws EvaluationException {
		
		List<IElement> values = new ArrayList<>();
		
		// The year is read in the default time zone, and setTime fully resets this single instance
		// for each operand.
		Calendar c = Calendar.getInstance();
		
		for(IElement element : operands) {
			
			// Nested wrappers are removed one layer at a time until a non-wrapper element remains.
			while(element instanceof IDataWrapper) {
				element = (IElement) ((IDataWrapper)element).getElement();
			}
			
			if(element instanceof DateElement) {
				
				Date date = (Date) element.getValue();
				c.setTime(date);
				
				int year = c.get(Calendar.YEAR);
			
				// The result is an offset, not the calendar year: YEAR 2000 gives 30, and years
				// before 1970 give negative values. YearFunction returns the plain year instead.
				IntegerElement v = new IntegerElement(year - 1970);
				values.add(v);
				
			} else {
				
				// One non-date operand aborts the call, and the values gathered so far are
				// discarded.
				throw new EvaluationException(EvaluationMessage.NotADate);
			}
		}	
		
		return values;
	}

}
