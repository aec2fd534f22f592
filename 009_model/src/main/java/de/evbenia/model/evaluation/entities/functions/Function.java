package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A currently evaluated function in an expression.
 * 
 */
public abstract class Function extends MultiOperand
{	public final Functions token;
	
	/**
	 * Set by initialize(); switches getBaseElementType() from the parent's or base type to this
	 * function's own segment type.
	 */
	protected boolean initialized;
	
	public Function (Functions token)
	{	this.token=token;
	}

	@Override
	public String getName()
	{	return token != null ? token.getPartitionText() : "";
	}

	/**
	 * The closing bracket is always appended, so a function without operands renders as its name
	 * followed by ")".
	 */
	@Override
	public String getSegmentString()
	{	StringBuilder sb = new StringBuilder(getName());
		if (!operands.isEmpty())
			sb.append(super.getSegmentString());
		sb.append(")");
		return sb.toString();
	}
	@Override
	protected boolean outerBracketsNeeded()
	{	return false;
	}

	@Override
	public PropertyDefinition getSegmentPropDef()
	{	return null;
	}

	
	/**
	 * Before initialize() the type comes from the parent, or from baseTd when there is no parent;
	 * afterwards it is this function's segment type.
	 */
	@Override
	public TypeDefinition getBaseElementType()
	{	return initialized  ? getSegmentType() : parent!=null ? parent.getBaseElementType() : baseTd ;
	}
	
	
	
	
	/**
	 * Get list of first parameters to check for a function
	 * @return The mandatory parameters for a function
	 */
	public List<ParamDefinition> getMandatoryParameters()
	{	return Collections.emptyList();
	}

	/**
	 * Get list of optional parameters for a function
	 * @return The optional parameters
	 */
	public List<ParamDefinition> getOptionalParameter()
	{	return Collections.emptyList();
	}

	/**
	 * Whether or not the parameter list may contain more than just the
	 * optional parameter list as additional parameters
	 * @return True for more than the specified optional parameters
	 */
	public boolean canHaveMultipleOptionalParams()
	{	return true;
	}

	/**
	 * To prepare processing, setting
	 * initialized to true.
	 */
	@Override
	public void initialize(ValidationContext ctx)
	{	initialized=true;
	}
	
	/**
	 * Passes if there is at least one operand, a parent or a base type.
	 */
	protected void checkEitherParametersOrParent() throws ValidationFailedException
	{	if (operands.isEmpty() && parent==null && baseTd==null)
			throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
	}

	protected void checkParentNotNumeric() throws ValidationFailedException
	{	if (operands.isEmpty() && parent!=null && !parent.isNumericSegment())
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_NOT_NUMERIC_PARENT);
	}

	/**
	 * Zero operands always fails; exactly one operand fails unless the base type is numeric; two
	 * or more operands pass.
	 */
	protected void checkOneParamParentIsNumeric() throws ValidationFailedException
	{	if (operands.isEmpty())
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
		if (operands.size()==1 && ! (getBaseType() instanceof INumericTypeDefinition))
			throw new ValidationFailedException(ValidationError.MORE_PARAMETERS_EXPECTED);
	}
	
	
	protected void checkEitherParametersOrParentIsNumeric() throws ValidationFailedException
	{	if (operands.isEmpty())
		{	if (parent==null) throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
			if (!parent.isNumericSegment()) throw new ValidationFailedException(ValidationError.NOT_ALLOWED_NOT_NUMERIC_PARENT);
		}
	}

	protected void checkEitherParametersOrParentIsDate() throws ValidationFailedException
	{	if (operands.isEmpty())
		{	if (parent==null) throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
			if (!parent.isDateSegment()) throw new ValidationFailedException(ValidationError.NOT_ALLOWED_NOT_DATE_PARENT);
		}
	}
	
	/**
	 * baseTd is used only when there is no parent; a null or base (non-relation) type is rejected.
	 */
	protected void checkEitherParametersOrParentIsRelation() throws ValidationFailedException
	{	if (operands.isEmpty())
		{	if (parent==null && baseTd==null)
				throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
			TypeDefinition td = parent!=null ? parent.getBaseElementType() : baseTd;
			if ( td==null || td.isBaseType()) // valid parent is a type definition
				throw new ValidationFailedException(ValidationError.RELATION_DEFINITION_EXPECTED);
		}
	}
			
	
	
	
	/**
	 * Vector functions are evaluated per input element; the filter is applied to the results of
	 * either path.
	 */
	@Override
	public List<IElement> evaluateSegment(List<IElement> elements, EvaluationContext ctx)
			throws EvaluationException
	{	List<IElement> results=null;
		if (this instanceof IVectorFunction)
			results = evaluateVectorFunction(elements, ctx);
		else
			results = evaluateFunction(elements, ctx);
		return applyFilter(results, ctx);
	}

	
	
	/**
	 * Whether the function is applied directly to the input elements instead of
	 * the results of its operands (functions can override this approach).
	 * @return True if the function has no operands
	 */
	protected boolean useElementsFromInput()
	{	return operands.isEmpty();
	}


	/**
	 * Applies the function to the given element list in the context.
	 * 
	 * @param elements List of elements to process
	 * @param ctx The overall context
	 * @return Resulting element list
	 * @throws EvaluationException On incorrect evaluation
	 */
	protected abstract List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx)
			throws EvaluationException;
	
	
	
	
	



	/**
	 * The function is applied on all elements in the given list in the given context. This method feeds
	 * {@link #evaluateFunction(List, EvaluationContext)} with the operand results for each element.
	 * 
	 * @param elements List of elements to process
	 * @param ctx The overall context
	 * @return Resulting element list
	 * @throws EvaluationException On incorrect evaluation
	 */
	protected List<IElement> evaluateVectorFunction (List<IElement> elements, EvaluationContext ctx)
			throws EvaluationException
	{   List<IElement> results = new ArrayList<IElement>();

		// Checked first: with no operands the input itself is the argument list, even when it is
		// empty.
		if ( useElementsFromInput()  )
		{	return evaluateFunction(elements, ctx);
		}
		
		// Empty input still evaluates the operands once from a null start element, so operands
		// that do not depend on the input still yield values.
		if (elements.isEmpty())
			return evaluateFunction (evaluateOperandsToInputList(null, ctx), ctx );
		
		// Results are concatenated in input order, one evaluateFunction call per element.
		for (IElement ele : elements)
		{	results.addAll(evaluateFunction (evaluateOperandsToInputList(ele, ctx), ctx ));
		}
		return results;
	}




	/**
	 * Evaluates all operands on the given element and collects their results
	 * as input list for the function.
	 * 
	 * @param element
	 *            The element to start from
	 * @param ctx
	 *            Overall context
	 * @return The collected results of all operands
	 * @throws EvaluationException
	 *            On incorrect evaluation
	 */
	protected List<IElement> evaluateOperandsToInputList (IElement element, EvaluationContext ctx)
			throws EvaluationException
	{   ArrayList<IElement> results = new ArrayList<IElement>();

		// Results of all operands are concatenated in operand order into one flat list.
		for (IOperand operand : operands)
			results.addAll(Evaluator.evaluateElement(element,operand, ctx));

		return results;
	}

}
