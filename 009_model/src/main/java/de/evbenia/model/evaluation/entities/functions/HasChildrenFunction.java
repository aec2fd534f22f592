/*
 * Produces one boolean per input element, telling whether it has children, read from a
 * hasChildrenMap held by the evaluation context. Without operands, the parent or base type must be
 * a type definition rather than a base type, and any parameter is rejected. The static
 * collectHasChildrenFunctions walks an operand tree to find every instance. It looks into nested
 * operands, filter conditions, navigation variable paths and next segments, so callers can tell
 * which of these functions occur in an expression.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Function for boolean decision, if a segment value has children
 *
 */
public class HasChildrenFunction extends AbstractBooleanFunction
{
	/**
	 * @param token The triggering token
	 */
	public HasChildrenFunction(Functions token)
	{	super(token);
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException
	{	checkEitherParametersOrParentIsRelation();
	}
	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException
	{	throw new ValidationFailedException(ValidationError.NOT_ALLOWED_PARAMETERS);
	}
	
	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx)
	{	List<IElement> results = new ArrayList<IElement>();
		for (IElement element : elements)
		{	boolean hasChildren = false;
			try
			{	EvaluationContext pCtx = ctx;
				// When the element is the context's own element, the map of the parent context is
				// read instead.
				if (pCtx.element == element)
					pCtx = ctx.parentCtx;
				while (element instanceof IDataWrapper)
					element = (IElement)(((IDataWrapper)element).getElement());
				// A missing map means true. If the map has no entry for the element, unboxing the
				// null throws. The empty catch then leaves the value false, as it does for a null
				// parent context.
				hasChildren = pCtx.hasChildrenMap == null || pCtx.hasChildrenMap.get(element);
			}
			catch (Exception e)
			{
			}
			// Exactly one boolean is added per input element, so the output lines up with the
			// input.
			results.add(new BooleanElement (hasChildren));
		}
		return results;
	}
	
	
	
	
	
	/**
	 * Get all functions which return information about children in its path
	 * @param paths The navigation segments	 
	 * @return The set of functions
	 */
	public static Set<HasChildrenFunction> collectHasChildrenFunctions (List<? extends IOperand> paths)
	{	Set<HasChildrenFunction> functions = new HashSet<HasChildrenFunction> ();
		// A HasChildrenFunction is collected directly. Any other MultiOperand is searched through
		// its operands. Every non-null path is then searched through its follow-on parts, so a
		// function reached by several routes appears once in the set.
		for (IOperand path : paths)
		{	if (path instanceof HasChildrenFunction)
				functions.add((HasChildrenFunction) path);
			else if (path instanceof MultiOperand)
				functions.addAll(collectHasChildrenFunctions (((MultiOperand)path).operands));
			if (path != null )
			{	List<IOperand> subPaths = new ArrayList<IOperand> ();
				// A NullPointerException, such as from a missing filter, just leaves the condition
				// out.
				try {subPaths.add (path.getFilter ().condition);} catch (NullPointerException e) {} 
				if (path instanceof NavigationSegment && ((NavigationSegment)path).var != null)
					subPaths.add (((NavigationSegment)path).var.getCorrectPath ());
				// The next segment and the condition may be null. A null entry is harmless,
				// because the recursive call skips it.
				subPaths.add(path.getNextSegment ());
				functions.addAll(collectHasChildrenFunctions (subPaths));
			}
		}
		return functions;
	}
}
