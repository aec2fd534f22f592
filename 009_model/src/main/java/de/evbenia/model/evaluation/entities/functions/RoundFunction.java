/*
 * Rounds numbers to a number of decimal places, 0 by default. In one form, the numeric parent
 * supplies the values and the single parameter is the place. In the other, the first parameter is
 * evaluated per element for the values, and an optional second parameter is the place.
 * isNumericInput tells these forms apart. evaluateOperandsToInputList and evaluateFunction both
 * rely on it to decide which operand gives values and which gives the place. initialize chooses
 * between integer and decimal results.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoundFunction extends AbstractNumericFunction
{
	public RoundFunction(Functions functionName)
	{
		super(functionName, false);
	}
	
	@Override
	public List<ParamDefinition> getMandatoryParameters()
	{
		return Arrays.asList(ParamDefinition.NumOrParent);
	}
	
	@Override
	public List<ParamDefinition> getOptionalParameter()
	{
		return Arrays.asList(ParamDefinition.Integer);
	}
	
	@Override
	public boolean canHaveMultipleOptionalParams()
	{
		return false;
	}
	
	@Override
	public void initialize(ValidationContext ctx)
	{	
		this.initialized = true;
		
		// Rounding a numeric parent without a place gives whole numbers, so results are integers.
		if (this.operands.isEmpty() && this.parent != null && this.parent.isNumericSegment())
			this.useInteger = true;
		else if (this.operands.size() == 1)
			this.useInteger = !(this.getBaseType() instanceof INumericTypeDefinition);
	}
	
	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException 
	{	
		checkEitherParametersOrParentIsNumeric();
	}
	
	@Override
	public void checkOperandType(IOperand param, int counter) throws ValidationFailedException
	{
		if (param == null)
			throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
		
		// At most two parameters are allowed, counters 0 and 1.
		if (counter > 1)
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		
		// With a numeric parent the values come from the parent, so only the decimal-place
		// parameter is allowed.
		if (counter == 1 && this.parent != null && this.parent.isNumericSegment())
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		
		if (!param.isNumericType())
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);		
	}

	@Override
	protected boolean useElementsFromInput()
	{
		// Input elements are used directly when the parent supplies the numbers or there is no
		// parameter.
		if (this.operands.isEmpty() || isNumericInput())
			return true;

		return false;
	}
	
	@Override
	protected List<IElement> evaluateOperandsToInputList(IElement element, EvaluationContext ctx) throws EvaluationException
	{
		// When the parent supplies the numbers, or there is no parameter, null is passed and the
		// element itself is evaluated; otherwise operand 0 yields the values to round.
		return Evaluator.evaluateElement(element, !this.isNumericInput() && !this.operands.isEmpty() ? this.operands.get(0) : null, ctx);
	}		
	
	@Override
	protected List<IElement> evaluateFunction(List<IElement> evaluatedInput, EvaluationContext ctx) throws EvaluationException
	{
		// if numeric input or two parameters, then the last parameter is the decimal place
		int decimalPlace = 0;
		
		if (isNumericInput() || this.operands.size() == 2)
		{
			// The last operand is the place; it must give exactly one value, or
			// UniqueNumberExpected is thrown.
			List<IElement> results = this.operands.get(this.operands.size()-1).evaluate(evaluatedInput, ctx);
			if (results.size() != 1)
				throw new EvaluationException(EvaluationMessage.UniqueNumberExpected);

			// A fractional place is itself rounded, so 1.6 means 2 places.
			decimalPlace = (int) Math.round(results.get(0).getNumberValue().doubleValue());
		}
		
		// A negative place rounds to tens, hundreds and so on.
		double decimalPlacePowBy10 = Math.pow(10, decimalPlace);
		
		List<IElement> results = new ArrayList<IElement>();		
		for (IElement opElement : evaluatedInput)
		{
			// Null entries are dropped instead of producing a result.
			if (opElement == null)
				continue;	
			
			// Math.round takes halves toward positive infinity: with 0 places 2.5 gives 3 and -2.5
			// gives -2. With 2 places, 3.14159 becomes 314.159, rounds to 314 and ends as 3.14.
			double dblValue = 1.0 * (Math.round(opElement.getNumberValue().doubleValue() * decimalPlacePowBy10)) / decimalPlacePowBy10;
			if (useInteger)
				results.add(new IntegerElement(dblValue));
			else
				results.add(new DecimalElement(dblValue));
		}
		
		return results;
	}
	
	private boolean isNumericInput()
	{
		// Numeric input means exactly one parameter plus a parent whose segment type is numeric;
		// that parameter is then the place, not the value.
		if (this.operands.size() == 1 && this.parent != null)
		{
			TypeDefinition td = this.parent.getSegmentType();
			return (td instanceof INumericTypeDefinition);
		}
			
		return false;
	}	
}
