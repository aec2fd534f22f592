/*
 * Tests whether numbers are divisible by a divisor and returns one boolean per tested value. The
 * last operand is always the divisor. With two operands, the first one produces the values to
 * test, and with one operand they come from the input elements. Both the values and the divisor
 * are rounded to the nearest whole number before the remainder test, and a zero divisor raises
 * DIV0.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of the divisible(.) function that tests if a value is divisible by another number.
 */
public class DivisibleFunction extends AbstractBooleanFunction implements IVectorFunction {

	public DivisibleFunction(Functions token) {
		super(token);
	}
	
	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.NumOrParent);
	}
	
	@Override
	public List<ParamDefinition> getOptionalParameter() {
		return Arrays.asList(ParamDefinition.Numeric);
	}
	
	/**
	 * Allows at most one optional numeric parameter, so the call has either the divisor alone or a
	 * value and a divisor.
	 */
	@Override
	public boolean canHaveMultipleOptionalParams() {
		return false;
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		this.checkOneParamParentIsNumeric();
	}

	@Override
	public void checkOperandType(IOperand operand, int paramPos) throws ValidationFailedException {
		if(operand == null) throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		// When the parent segment is numeric, the parent supplies the values, so only the divisor
		// may be given and a second operand is refused.
		if(paramPos > 0 && this.parent != null && this.parent.isNumericSegment()) 
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		if(!operand.isNumericType()) {					
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
		}		
	}

	@Override
	protected boolean useElementsFromInput() {
		// With zero or one operand, the input elements are the values to test; with two,
		// evaluateOperandsToInputList builds them from the first operand.
		if(operands.size() <= 1) return true;
		return false;
	}
	
	@Override
	protected List<IElement> evaluateOperandsToInputList(IElement element, EvaluationContext ctx) throws EvaluationException {
		ArrayList<IElement> results = new ArrayList<IElement>();
		// The loop stops before the last operand because that operand is the divisor, not a source
		// of values.
		for(int i=0; i < operands.size() - 1; i++) {
			results.addAll(Evaluator.evaluateElement(element, operands.get(i), ctx));
		}	
		return results;
	}	
	
	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		// Without operands there is no divisor, so the result is an empty list.
		if(this.operands.isEmpty()) return new ArrayList<IElement>();
		List<IElement> results = operands.get(operands.size() - 1).evaluate(elements, ctx);
		// The divisor operand is evaluated against the whole element list and must yield exactly
		// one element.
		if(results.size() != 1) throw new EvaluationException(EvaluationMessage.UniqueNumberExpected);
		// Math.round rounds halves toward positive infinity, e.g. 2.5 gives 3 and -2.5 gives -2,
		// before the cast to int.
		int divisor = (int)Math.round(results.get(0).getNumberValue().doubleValue());
		// The check comes after rounding, so a divisor such as 0.4 also rounds to 0 and raises
		// DIV0.
		if(divisor == 0) throw new EvaluationException(EvaluationMessage.DIV0);
		results = new ArrayList<IElement>();
		for(IElement element: elements) {
			// Null elements are skipped, so the result can be shorter than the input.
			if(element == null) continue;
			long value = Math.round(element.getNumberValue().doubleValue());
			// Example: 7.6 rounds to 8, and with divisor 4 the remainder 8 % 4 is 0, giving true;
			// the sign of a negative remainder does not affect the zero test.
			results.add(new BooleanElement(value % divisor == 0));
		}	
		return results;
	}	

}
