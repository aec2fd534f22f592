/*
 * Narrows a list of elements by a bracketed condition, using one of three strategies chosen by the
 * kind of condition. A boolean condition keeps each element for which at least one evaluated
 * result is true. A range operation does the selection itself. A numeric or list condition is
 * evaluated to indexes that pick elements by position. accept tells whether a condition has one of
 * these kinds, and checkOperandType requires numeric operands when the condition is a list.
 * Has-children functions inside a boolean condition are collected on the first evaluate, cached,
 * and then switch on has-children handling in the shared context.
 */
package de.evbenia.model.evaluation.entities.filters;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.HasChildrenFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.OperandsList;
import de.evbenia.model.evaluation.entities.operations.RangeOperation;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Common class for any kind of filters and local list manipulations. A filter is evaluated by simply evaluating every
 * element in the list and accepting all elements if the condition has been met.
 */
public class SegmentFilter
{
	public final IOperand condition;
	
	/**
	 * Filled on the first boolean evaluation and reused afterwards, so the condition tree is
	 * scanned only once per filter.
	 */
	private Set<HasChildrenFunction> functions;
	
	
	public SegmentFilter(IOperand condition)
	{
		this.condition = condition;
	}

	/**
	 * Returns false for null and for any other kind of condition; such a condition would match
	 * none of the branches in evaluate and yield an empty list.
	 */
	public static boolean accept(IOperand condition)
	{
		if (condition == null || !(condition.isBooleanType() || condition instanceof RangeOperation || 
			condition instanceof OperandsList || condition.isNumericType()))
			return false;
		return true;
	}

	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException
	{		
		if (condition instanceof OperandsList)
		{		
			if (operand == null || !operand.isNumericType())
				throw new ValidationFailedException(ValidationError.INTEGER_EXPECTED);
		}
	}
	
	public List<IElement> evaluate(List<IElement> elements, EvaluationContext ctx) throws EvaluationException
	{
		// An empty input is returned as the same list object, not as a new empty list.
		if (elements.isEmpty()) return elements;
		
		List<IElement> list = new ArrayList<IElement>();
		if (condition.isBooleanType())
		{
			// Evaluate boolean expression.
			if (functions == null)
			{
				List<IOperand> paths = new ArrayList<IOperand>();
				paths.add(condition);		
				functions = HasChildrenFunction.collectHasChildrenFunctions(paths);
			}
			if (!functions.isEmpty())
				ctx.handleHasChildren = true;
			
			for (IElement element : elements)
			{
				// A segment that carries its own line context is evaluated in that context; any
				// other element uses the caller's context.
				EvaluationContext elementCtx = ctx;
				if (element instanceof EvaluationResultSegment && 
					((EvaluationResultSegment)element).lineContext != null)
					elementCtx = ((EvaluationResultSegment)element).lineContext;
				
				List<IElement> result = Evaluator.evaluateElement(element, condition, elementCtx);
				// One true result is enough to keep the element, and the break stops it from being
				// added twice when several results are true.
				for (IElement bool : result)
				{					
					if (bool.getBooleanValue())
					{
						list.add(element);
						break;
					}
				}
			}
		}
		else if (condition instanceof RangeOperation)
		{
			list = condition.evaluate(elements,ctx);
		}
		else if (condition instanceof OperandsList || condition.isNumericType())
		{
			List<IElement> indexes = condition.evaluate(elements,ctx);		
			// Indexes already taken are skipped, so results 2, 0, 2 give the elements at 2 and
			// then 0, in order of first appearance.
			Set<Integer> numbers = new java.util.HashSet<Integer>();
			for (IElement index : indexes)
			{
				// A result without a usable number, or an index outside the list (for example 5 on
				// a three-element list), throws here and is silently skipped.
				try
				{
					int number = index.getNumberValue().intValue();
					if (!numbers.contains(number))
					{
						numbers.add(number);
						list.add(elements.get(number));
					}
				}
				catch (Exception e) {}
			}
		}
		return list;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof SegmentFilter)) return false;
		return condition.equals(((SegmentFilter)o).condition);
	}
	
	@Override
	public int hashCode()
	{
		return condition.hashCode();
	}
	
	@Override
	public String toString()
	{
		return '[' + (condition != null?condition.toString():"") + ']';
	}
}
