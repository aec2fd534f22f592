/*
 * Groups the input segments by the value that one relation operand reaches from each of them. Each
 * distinct key is returned once, in first-seen order, and the mapping from key to members is
 * stored in ctx.members for later steps. initialize records the key type and the member type in
 * ctx.groupings, and a failure there sets error, which checkErrors then reports. Exactly one
 * operand is accepted, and its type must not be a base type. That operand also supplies the
 * segment type and property definition.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grouping elements by a key
 *
 */
public class GroupedByFunction extends Function
{	private boolean error;
	
	
	/**
	 * @param token The triggering token
	 */
	public GroupedByFunction(Functions token)
	{	super(token);
	}

	@Override
	public PropertyDefinition getSegmentPropDef()
	{	return !operands.isEmpty() ? operands.get(0).getResultingPropDef() : null;
	}

	@Override
	public TypeDefinition getSegmentType()
	{	return !operands.isEmpty() ? operands.get(0).getResultingType() : null;
	}

	/**
	 * When the operand is present, its type replaces the inherited base element type, so the
	 * segments that follow see the keys' type.
	 */
	@Override
	public TypeDefinition getBaseElementType()
	{	if (!operands.isEmpty()) return operands.get(0).getResultingType();
		return super.getBaseElementType();
	}
	@Override
	public List<ParamDefinition> getMandatoryParameters()
	{	return Arrays.asList(ParamDefinition.Relation);
	}

	@Override
	public void initialize(ValidationContext ctx)
	{	try
		{	TypeDefinition keyType = getSegmentType();
			// Groupings are recorded only under a parent. Any exception here is kept in error
			// instead of being thrown, until checkErrors runs.
			TypeDefinition memberType = parent!=null ? getBaseType() : null;
			if (keyType!=null && memberType!=null)
				ctx.groupings.put(keyType, memberType);
		}
		catch (Exception e)
		{	error=true;
		}
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException
	{	if (operands.isEmpty() || getSegmentType() == null)
			throw new ValidationFailedException(ValidationError.RELATION_DEFINITION_EXPECTED);
		if (getBaseElementType() == null)
			throw new ValidationFailedException(ValidationError.NO_PARENT_LINE_AVAILABLE);
		if (getSegmentType() == null)
			throw new ValidationFailedException(ValidationError.RELATION_DEFINITION_EXPECTED);
		if (error)
			throw new ValidationFailedException(ValidationError.NOT_VALID_FUNCTION);
	}
	/**
	 * The index check comes before the type check, so a second operand reports too many parameters
	 * even if its type is also wrong.
	 */
	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException
	{	if (operand == null)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		if (index > 0)
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS, true);
		TypeDefinition td = operand.getResultingType();
		if (td== null || td.isBaseType())
			throw new ValidationFailedException(ValidationError.RELATION_DEFINITION_EXPECTED);
	}

	/**
	 * Without input, the operand is evaluated on its own, and each of its results becomes a key
	 * whose member is its parent segment. Otherwise each input segment is grouped by its operand
	 * result.
	 */
	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx)
			throws EvaluationException
	{	if (elements.isEmpty())
		{	elements = operands.get(0).evaluate(elements, ctx);
			return uniqueElements(elements,null, ctx);
		}
		return uniqueElements(elements, operands.get(0), ctx);
	}
	
	
	
	
	private List<IElement> uniqueElements (List<IElement> elements, IOperand operand, EvaluationContext ctx) throws EvaluationException
	{   List<IElement> results = new ArrayList<IElement>();
		MapOfLists<IElement, IElement> members = new MapOfLists<IElement, IElement>();
		EvaluationResultSegment member;
		// Elements that are not result segments are skipped, as are segments whose operand yields
		// no key.
		for (IElement element : elements)
		{	if (!(element instanceof EvaluationResultSegment))
				continue;
			member=null;
			IElement key;
			if (operand == null)
			{	key=element;
				member = ((EvaluationResultSegment)element).getParent();
			}
			else
			{	List<IElement> plist = Evaluator.evaluateElement(element,operand, ctx);
				if (plist.isEmpty())
					continue;
				member = (EvaluationResultSegment)element;
				key = plist.get(0);
			}
			// Keys are compared after peeling off every IDataWrapper layer, so wrappers of the
			// same element share one group. The first key as given is what is returned.
			IElement unwrapped=key;
			while (unwrapped instanceof IDataWrapper) 
				unwrapped = (IElement)((IDataWrapper)unwrapped).getElement();
			// For example, segments s1, s2 and s3 with keys k1, k2 and k1 give the results k1 and
			// k2, with k1 holding s1 and s3, and k2 holding s2.
			if (!members.containsKey(unwrapped))
				results.add(key);
			members.addElement(unwrapped, member);
		}
		// Each call replaces ctx.members, so only the groups of the latest evaluation remain
		// there.
		ctx.members = members;
		return results;
	}
	
}
