/*
 * Returns every element of one type, named either by its single operand, which must be a type
 * navigation, or by the parent when no operand is given. Validation checks the operand, and
 * checkErrors requires that an operand or a parent exists. Evaluation ignores the input elements:
 * the context's type manager for the segment type supplies all elements, and each one is wrapped
 * as a result segment of this function.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Function that navigates to a given type and returns all elements found for this type.
 */
public class AllElementsFunction extends Function
{
	public AllElementsFunction(Functions token)
	{		
		super(token);
	}
	
	@Override
	public boolean isTypeSegment()
	{
		return true;
	}
	
	@Override
	public IOperand getParameterParent(int index)
	{
		// Returns no parent for any parameter index.
		return null;
	}
	
	@Override
	public TypeDefinition getBaseElementType()
	{
		if (this.operands.isEmpty())
			return this.parent != null?this.parent.getBaseElementType():null;
		else
			return this.operands.get(0).getResultingType();
	}
	
	@Override
	public TypeDefinition getSegmentType()
	{
		if (this.operands.isEmpty())
			return this.parent != null?this.parent.getSegmentType():null;
		else
			return this.operands.get(0).getResultingType();
	}
	
	@Override
	public List<ParamDefinition> getMandatoryParameters()
	{
		return Arrays.asList(ParamDefinition.Type);
	}
	
	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException
	{
		// Index 0 is the only allowed position; a second operand gets the too-many-parameters
		// error.
		if (index > 0)
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		// Anything other than a navigation gets the error with the extra true flag; a navigation
		// that is not a type gets the plain error.
		if (!(operand instanceof NavigationSegment))
			throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED,true);
		if (!((NavigationSegment)operand).isTypeSegment())
			throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED);
	}
	
	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException
	{
		if (operands.isEmpty() && parent == null)
			throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED);
	}
	
	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx)
	{
		List<IElement> results = new ArrayList<IElement>();
		
		try
		{
			// Any exception while looking up or listing the elements ends the loop and returns
			// what was added before it, often an empty list, instead of failing the evaluation.
			TypedElement[] typedElements = ctx.getTypeManager(getSegmentType()).getElements();
			for (TypedElement element : typedElements)
				results.add(new EvaluationResultSegment(null,this,element));
		}
		catch (Exception e) {}
		
		return results;
	}
}
