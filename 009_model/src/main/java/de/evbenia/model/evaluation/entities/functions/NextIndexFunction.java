/*
 * Yields the next free index for a numeric property: one more than the highest value that property
 * holds across all elements of its owning type. The property is the validation context's default,
 * which checkErrors stores in an instance field. So checkErrors must run before evaluateFunction
 * for this path to be taken. Without a stored property, the input passes through unchanged; it is
 * evaluated from the first operand, or from the element itself when there is none.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NextIndexFunction extends AbstractListFunction implements IVectorFunction
{
	/**
	 * Assigned only in checkErrors and kept on the instance for later evaluations.
	 */
	private PropertyDefinition targetPd;

	public NextIndexFunction(Functions functionName)
	{
		super(functionName);
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters()
	{
		return Arrays.asList(ParamDefinition.NumOrParent);
	}
	
	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException 
	{	
		// Without a default property, the function needs a numeric parameter or a numeric parent
		// to work on.
		if (ctx.defaultPd == null)
			checkEitherParametersOrParentIsNumeric();
		else
		{
			targetPd = ctx.defaultPd;
			
			// The index is read as a number, so a property of non-numeric type is rejected at
			// validation time.
			if (!(targetPd.getType() instanceof INumericTypeDefinition))
				throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
		}
	}
	
	@Override
	public void checkOperandType(IOperand param, int parametersCounter) throws ValidationFailedException
	{
		if (param == null)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		
		if (!param.isNumericType())
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);	
	}
	
	@Override
	protected List<IElement> evaluateOperandsToInputList(IElement element, EvaluationContext ctx) throws EvaluationException
	{
		// With no operand, null is passed and the element itself is evaluated.
		return Evaluator.evaluateElement(element, this.operands.isEmpty() ? null : this.operands.get(0), ctx);
	}
	
	@Override
	public List<IElement> evaluateFunction(List<IElement> evaluatedInput, EvaluationContext ctx) throws EvaluationException	
	{
		if (targetPd != null)
		{
			NavigationSegment op = new NavigationSegment(targetPd);
			List<Integer> indexes = new ArrayList<Integer>();
			
			// Scans every element that the type manager holds for the property's owner, not just
			// the current input.
			for (TypedElement element : ctx.getTypeManager(targetPd.getOwner()).getElements())
			{
				List<IElement> list = Evaluator.evaluateElement(element, op, ctx);
				// An element with no value counts as 0; only the first value of each element is
				// used, cut to an int.
				indexes.add(list.isEmpty() ? 0 : list.get(0).getNumberValue().intValue());			
			}
			
			Collections.sort(indexes);
			
			// Sorting puts the highest value last. Example: values 3, 7 and none give [0, 3, 7],
			// so 8 is returned; with no elements at all, the result is 1.
			int index = indexes.isEmpty() ? 0 : indexes.get(indexes.size()-1);
			return Arrays.asList((IElement) new IntegerElement(index + 1));
		}
		
		return evaluatedInput;
	}
}
