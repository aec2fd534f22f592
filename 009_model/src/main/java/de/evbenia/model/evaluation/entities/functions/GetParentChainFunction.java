/*
 * Follows the property named "parent" upward from each typed input value and returns every
 * ancestor it reaches, each wrapped in a result segment. The segment type is the base type, and
 * any parameter is rejected. collectParents walks depth first, and its result list and visited set
 * are shared across all the input elements. An ancestor common to several inputs is therefore
 * listed once, and loops in the parent links end.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents an expression getting the chain of all parents of an element
 *
 */
public class GetParentChainFunction extends Function
{
	/**
	 * @param token The triggering token
	 */
	public GetParentChainFunction(Functions token)
	{	super(token);
	}
	
	/**
	 * The parents have the same type as the base elements.
	 */
	@Override
	public TypeDefinition getSegmentType()
	{	return getBaseType();
	}

	@Override
	public void checkOperandType(
			IOperand operand, int index)
			throws ValidationFailedException
	{	throw new ValidationFailedException(ValidationError.NOT_ALLOWED_PARAMETERS);
	}

	
	
	




	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx)
	{	List<IElement> results = new ArrayList<IElement>();

		Set<TypedElement> set = new HashSet<TypedElement>();
		TypeDefinition baseTd = getBaseType();
		// Without a base type, or without a "parent" property on it, the result is an empty list.
		PropertyDefinition pd = baseTd != null ? baseTd.getPropDef("parent") : null;
		
		if (pd == null)
			return results; // no parent defined
		else
		{	for (IElement element : elements)
			{	Object value = element.getValue();
				if (value instanceof TypedElement)
				{	TypedElement te = (TypedElement)value;
					// The input element starts the walk with firstTime true, so it is not itself
					// added as a result.
					collectParents(results,set,te,pd,true);
				}
			}
		}
		return results;
	}


	
	
	
	
	/**
	 * Each call adds te and marks it visited, unless te is the starting element, and then recurses
	 * into its related parents that were not yet visited. If a relation cannot be read, descent
	 * from that element stops, and the results gathered so far are kept.
	 */
	private void collectParents(List<IElement> results, Set<TypedElement> set, TypedElement te, PropertyDefinition pd, boolean firstTime)
	{	if (te == null)
			return;
		if (!firstTime)
		{	results.add(new EvaluationResultSegment(null, this, te));
			set.add(te);
		}
		try
		{	List<TypedElement> list = PropertyHandler.getRelatedAsList(te, pd);
			for (TypedElement parent : list)
			{	if (!set.contains(parent))
					collectParents (results,set,parent,pd,false);
			}
		}
		catch (InvalidArgumentException e)
		{	return;
		}
	}







	
	
	
}
