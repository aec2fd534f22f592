/*
 * Computes the population variance of all non-null numeric operands and returns it as a single
 * decimal element. The first pass sums and counts the values to get the mean. The second pass sums
 * the squared deviations from that mean. That total is divided by the count, not by count minus
 * one.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VarianceFunction extends AbstractNumericFunction {

	public VarianceFunction(Functions typ) {
		super(typ, false);
	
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
		
		checkEitherParametersOrParentIsNumeric();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		
		if(operand == null) {
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		}
		
		if(! operand.isNumericType()) {
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
		}
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> operands, EvaluationContext context) {
		
		List<IElement> values = new ArrayList<>();
		
		double data = 0.0;
		double sumOfMembers = 0.0;
		int size = 0;
		

		for(IElement element : operands) {
			
			// Nulls are skipped and not counted, so they neither move the mean nor enlarge the
			// divisor; the second pass skips them in the same way.
			if(element == null) {
				continue;
			}
			
			data = element.getNumberValue().doubleValue();
		
			sumOfMembers += data;
			size++;
		}
		
		
		if (size > 0) {
			
			// Example: operands 2, 4 and 6 give size 3 and average 4. The second pass adds 4 + 0 +
			// 4 = 8, and 8 / 3 ≈ 2.667 is returned.
			double average = sumOfMembers / size;
			
			double sumOfSquaredDeviations = 0.0;
			
			for(IElement element : operands) {
				
				if(element == null) {
					continue;
				}
				
				double d = element.getNumberValue().doubleValue();
				double deviation = Math.pow((average - d), 2); //($F1 - $F2)^2
				
				sumOfSquaredDeviations += deviation; //sum(($F1 - $F2)^2)	
			}
			
			double variance = sumOfSquaredDeviations / size;
			
			values.add(new DecimalElement(variance));
			
		} else {
		
			// An empty list, or one holding only nulls, returns 0.0 instead of dividing by zero.
			values.add(new DecimalElement(0.0));
		}		
		
		return values;
	}
}
