/*
 * Converts each operand to its numeric value and returns the narrowest fitting element. Whole
 * values that fit in an int become integer elements, and all others become decimals. Validation
 * accepts any operand type and rejects only a null operand.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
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
import java.util.List;

public class ToNumberFunction extends AbstractNumericFunction {

	public ToNumberFunction(Functions typ) {
		super(typ, true);
		
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.AnyOrParent);
	}

	@Override
	public void checkErrors(ValidationContext context) throws ValidationFailedException {

		checkEitherParametersOrParent();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {

		if (operand == null) {
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		}
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> operands, EvaluationContext context) {

		List<IElement> values = new ArrayList<>();

		for (IElement element : operands) {
			
			
			// Each element is read directly for its number value, so the list is expected to hold
			// no nulls.
			Number num = element.getNumberValue();
			
			double dValue = num.doubleValue();
			int iValue = num.intValue();

			// Equality holds only for whole values inside int range: 3.0 gives intValue 3 and
			// becomes integer 3, 2.5 gives 2 and becomes decimal 2.5, and 3e10 does not fit an int
			// and stays decimal.
			if (iValue == dValue) {
				IntegerElement iElement = new IntegerElement(iValue);
				values.add(iElement);
			} else {

				DecimalElement dElement = new DecimalElement(dValue);
				values.add(dElement);
			}
		}

		return values;
	}

	

}
