/*
 * Finds the elements whose value, or the values reached from them through one relation operand,
 * occur more than once in the list being evaluated. Validation needs either an operand or a parent
 * or base type, and accepts at most one operand. evaluateFunction picks what to compare, and
 * findDoubleReferences does the comparing, keeping the input order.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of an {@link de.evbenia.model.ruleparsing.entities.constants.Functions}
 * instance.
 * 
 */
public class GetMultipleFunction extends AbstractListFunction
{
	/**
	 * @param token The triggering token
	 */
	public GetMultipleFunction(Functions token)
	{	super(token);
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters()
	{   return Arrays.asList(ParamDefinition.TypeRelPropOrParent);
	}

	@Override
	public List<ParamDefinition> getOptionalParameter()
	{	return Arrays.asList(ParamDefinition.RelProp);
	}


	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException
	{	checkEitherParametersOrParent();
	}

	/**
	 * Only index 0 is accepted, so the function takes at most one operand.
	 */
	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException
	{	if (index > 0)
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
	}

	/**
	 * No input but an operand: the operand's own results are compared by value. No operand: the
	 * input is compared by value. Both present: each input element is compared by the values its
	 * operand reaches.
	 */
	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx)
			throws EvaluationException
	{   if (elements.isEmpty() && !operands.isEmpty())
		{	elements = operands.get(0).evaluate(elements, ctx);
			return findDoubleReferences (elements, null, ctx);
		}
		
		if (operands.isEmpty())
			return findDoubleReferences (elements, null, ctx);

		if (!elements.isEmpty() && !operands.isEmpty())
			return findDoubleReferences(elements, operands.get(0), ctx);

		return new ArrayList<IElement>();
	}

	
	
	
	
	/**
	 * Find all elements in the given list which reference the same value
	 * @param elements Elements to iterate
	 * @param operand A reference to resolve, null for the value
	 * @param ctx Overall context
	 * @return A list of elements whose references occur multiple times
	 * @throws EvaluationException On incorrect evaluation
	 */
	private List<IElement> findDoubleReferences (List<IElement> elements, IOperand operand, EvaluationContext ctx ) throws EvaluationException
	{	List<IElement> results = new ArrayList<IElement>();
		// The set collects every element found to share a value, and the map remembers the first
		// element seen for each value.
		Set<Object> exists = new HashSet<Object>();
		Map<Object, IElement> map = new HashMap<Object, IElement>();
		
		for (IElement element:elements)
		{   List<Object> references = new ArrayList<Object>();
			if (operand!=null)
			{	List<IElement> plist = Evaluator.evaluateElement(element,operand, ctx);
				for (IElement ref:plist)
					references.add(ref.getValue());
			}
			else
				references.add(element.getValue());
		
			// When a value repeats, both its first holder and the current element are marked. For
			// example, values A, B, A mark elements one and three, and element two is dropped. An
			// element that reaches the same value twice through the operand is marked as well.
			for (Object ref:references)
			{	if (!map.containsKey(ref))
					map.put(ref,element);
				else
				{	exists.add(map.get(ref));
					exists.add(element);
				}
			}
		}
		
		// A second pass over the input keeps the original order, and lists each marked element
		// only once, even if the set marked it for several values.
		for (IElement element:elements)
		{   if (exists.contains(element))
				results.add(element);
		}
		
		return results;
	}
	
	
}
