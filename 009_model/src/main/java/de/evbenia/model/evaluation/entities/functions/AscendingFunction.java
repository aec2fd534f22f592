/*
 * Sorts its input list in place by the values the operands yield for each element, and returns
 * that same list. When the function is absolute, the first operand has already produced the list
 * in evaluateOperandsToInputList, so the comparator skips it and compares by the remaining
 * operands. Otherwise all operands are used. Operands are tried in order, and a later one only
 * breaks ties left by the earlier ones. adaptResult lets subclasses change each result, and the
 * evaluation context is kept in a field for the comparator, so evaluateFunction sets it before
 * sorting.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders a list in ascending order.
 */
public class AscendingFunction extends AbstractListFunction implements IVectorFunction
{
	public class CompareSegmentResult implements Comparator<IElement>
	{
		private final boolean ignoreFirstOperand;
		
		public CompareSegmentResult(boolean ignoreFirstOperand)
		{
			this.ignoreFirstOperand = ignoreFirstOperand;
		}
		
		@Override
		public int compare(IElement e1, IElement e2)
		{
			List<IOperand> tempOperands = new ArrayList<IOperand>();
			tempOperands.addAll(operands);
			
			// The first operand already produced the input list and is not used for comparing.
			if (ignoreFirstOperand && !tempOperands.isEmpty())
				tempOperands.remove(0);
			
			int result = 0;
			// With no operands left to compare by, the elements themselves are compared, as when
			// sorting a plain list of numbers.
			if (tempOperands.isEmpty())
				result = e1.compareTo(e2);
			for (IOperand operand : tempOperands)
			{
				// An operand whose evaluation throws leaves result at 0, so it neither decides the
				// order nor stops the loop.
				try
				{
					List<IElement> l1 = Evaluator.evaluateElement(e1,operand,ctx);
					List<IElement> l2 = Evaluator.evaluateElement(e2,operand,ctx);
					result = compareLists(l1, l2);
				}
				catch (Exception ex)
				{
					// Errors are ignored!
				}
				if (result != 0)
					break;
			}			
			return adaptResult(result);
		}
	}

	/**
	 * Built once: the first comparator skips the first operand for absolute use, the second uses
	 * all operands.
	 */
	private final CompareSegmentResult operandComparator = new CompareSegmentResult(true);
	private final CompareSegmentResult elementComparator = new CompareSegmentResult(false);
	
	private EvaluationContext ctx;
	

	public AscendingFunction(Functions token)
	{
		super(token);
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters()
	{
		return Arrays.asList(ParamDefinition.AnyOrParent);	
	}
	
	@Override
	public List<ParamDefinition> getOptionalParameter()
	{
		return Arrays.asList(ParamDefinition.RelProp);	
	}
	
	@Override
	public  void checkErrors(ValidationContext ctx) throws ValidationFailedException
	{
		checkEitherParametersOrParent();
	}
	
	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException
	{
		if (operand == null)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
	}
	
	@Override
	protected boolean useElementsFromInput()
	{
		// There is always one parameter or a parent!
		if (getBaseType() != null)
			return true;
		return false;
	}
	
	@Override
	protected List<IElement> evaluateOperandsToInputList(IElement element, EvaluationContext ctx) throws EvaluationException
	{
		// The first operand evaluated against the element forms the list to sort; with no
		// operands, null is passed as the operand.
		return Evaluator.evaluateElement(element,operands.isEmpty()?null:operands.get(0),ctx);	
	}
	
	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx)
	{
		this.ctx = ctx;
		Collections.sort(elements, isAbsolute()?operandComparator:elementComparator);
		return elements;
	}

	protected int adaptResult(int result)
	{
		return result;
	}
	
	/**
	 * Compares position by position and the first unequal pair decides; if one list is a prefix of
	 * the other, the shorter comes first: [1,2] against [1,2,3] gives -1.
	 */
	static int compareLists(List<IElement> l1, List<IElement> l2)
	{
		for (int i = 0; i < l1.size() && i < l2.size(); i++)
		{			
			IElement e1 = l1.get(i);
			IElement e2 = l2.get(i);
			
			int result = e1.compareTo(e2);
			if (result != 0)
				return result;
		}		
		return l1.size() - l2.size();
	}
	
}
