/*
 * Base for functions that pass an operand's data on instead of computing in the segment.
 * Subclasses name, through getFirstOperandIfApplicable, the operand, if any, whose types answer
 * the type questions. Without that operand the answers fall back to the base type, the parent or
 * the superclass. The segment reports itself as push-through and not-not-editable, and as a filter
 * only when a filter is attached. The search for the next relevant segment starts at the next
 * segment and skips this one.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

/**
 * Functions that do not execute something in the segment itself, but rather use an operand's data to push it through.
 */
public abstract class AbstractPushThroughFunction extends Function
{
	/**
	 * True only while the parent is being asked for its property definition, so a parent that asks
	 * back gets null instead of recursing without end.
	 */
	private boolean testingParent;
	
	public AbstractPushThroughFunction(Functions token)
	{
		super(token);
	}
	
	protected abstract IOperand getFirstOperandIfApplicable();

	@Override
	public boolean isNotNotEditableSegment()
	{
		return true;
	}
	
	@Override
	public IOperand getThisOrNextRelevantSegment()
	{
		// Starts at the next segment, which is cast to AbstractOperand; with no next segment the
		// result is null.
		return this.nextSegment != null? ((AbstractOperand)this.nextSegment).getThisOrNextRelevantSegment():null;
	}
	
	@Override
	public TypeDefinition getSegmentType()
	{
		IOperand op = getFirstOperandIfApplicable();
		if (op != null)
			return op.getResultingType();
		else
			return this.getBaseType();
	}

	@Override
	public TypeDefinition getBaseElementType()
	{
		IOperand op = getFirstOperandIfApplicable();
		if (op != null)
			return op.getResultingType();
		else
			return this.parent != null?this.parent.getBaseElementType():this.baseTd;
	}
	
	@Override
	public boolean isTypeSegment()
	{
		IOperand op = getFirstOperandIfApplicable();
		// Only a type operand that ends its path counts; a type followed by further navigation
		// does not make this a type segment.
		if (op != null && op.isTypeSegment() && op.getNextSegment() == null)
			return true;
		else
			return false;
	}
	
	@Override
	public PropertyDefinition getSegmentPropDef()
	{
		if (testingParent) // Infinite loop prevention!
			return null;
		
		// Without a parent the property definition comes from the operand. With a parent, the
		// parent's answer is used even when an operand exists.
		if (this.parent == null)
		{
			IOperand op = getFirstOperandIfApplicable();
			if (op != null)
				return op.getResultingPropDef();
			else
				return null;
		}
		else
		{
			testingParent = true;
			PropertyDefinition result = this.parent.getSegmentPropDef();
			testingParent = false;
			return result;
		}
	}
	
	@Override
	public boolean isPushThroughSegment()
	{
		return true;
	}
	
	@Override
	public boolean isFilterSegment()
	{
		if (this.filter != null)
			return true;
		else 
			return false;
	}
	
	@Override
	public boolean isNumericSegment()
	{
		IOperand op = getFirstOperandIfApplicable();
		if (op != null)
			return op.isNumericType();
		else
			return super.isNumericSegment();
	}
	
	@Override
	public boolean isBooleanSegment()
	{
		IOperand op = getFirstOperandIfApplicable();
		if (op != null)
			return op.isBooleanType();
		else
			return super.isBooleanSegment();
	}
	
	@Override
	public boolean isDateSegment()
	{
		IOperand op = getFirstOperandIfApplicable();
		if (op != null)
			return op.isDateType();
		else
			return super.isDateSegment();
	}

}
