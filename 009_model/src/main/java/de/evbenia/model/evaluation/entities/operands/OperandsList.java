/*
 * Holds several sub-operands whose evaluation results are concatenated in order. It derives a
 * common type for the list: either all operand types are the same, or all are numeric, in which
 * case decimal wins over integer. initialize caches that type in segmentType, and getSegmentType
 * and getBaseElementType return the cached value afterwards.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DecimalTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class realizes a multi operand expressed using parameter projection
 */
public class OperandsList extends MultiOperand {

	/**
	 * Common type cached by initialize; null means the operands share no type.
	 */
	private TypeDefinition segmentType;
	/**
	 * Set on the first getSegmentType call. Later calls return the cache, or getBaseType, instead
	 * of recomputing.
	 */
	private boolean started;
	
	@Override
	public OperationPriorities getPriority() {
		return (operands.size() > 1 ? OperationPriorities.PARAMETER : OperationPriorities.SINGLE_ITEM);
	}

	@Override
	public TypeDefinition getBaseElementType(){
		if(segmentType != null)
			return segmentType;
		return super.getBaseElementType();
	}
	
	/**
	 * Example: Integer, Decimal, Integer gives Decimal; Integer then String gives null. A
	 * non-numeric first type requires each later type to be the same by reference. Null operands
	 * are skipped.
	 */
	@Override
	public TypeDefinition getSegmentType(){
		if(started){
			if(segmentType != null)
				return segmentType;
			return getBaseType();
		}
		TypeDefinition td = null;
		started = true;
		for(final IOperand op: operands){
			if(op == null)
				continue;
			final TypeDefinition opTd = op.getResultingType();
			if(td == null){
				td = opTd;
			}else if(td instanceof INumericTypeDefinition){
				if(opTd instanceof INumericTypeDefinition){
					if((opTd instanceof DecimalTypeDefinition))
						td = opTd;
				}else
					return null;	// not valid to have a numeric in the list if the others are not numeric
			}
			else if(td != opTd){
				return null;
			}
		}
		return td;
	}

	/**
	 * Returns the one property definition shared by all non-null operands, or null if they differ.
	 */
	@Override
	public PropertyDefinition getSegmentPropDef(){
		PropertyDefinition pd = null;
		for(final IOperand op: operands){
			if(op == null)
				continue;
			final PropertyDefinition opPd = op.getResultingPropDef();
			if(pd == null)
				pd = opPd;
			else if(pd != opPd)
				return null;
		}
		return pd;
	}

	
	/**
	 * A null operand makes this check, and the boolean and date checks, false. An empty list makes
	 * them true.
	 */
	@Override
	public boolean isNumericSegment() {
		for(final IOperand op:operands)
			if(op == null || !op.isNumericType())
				return false;
		return true;
	}

	@Override
	public boolean isBooleanSegment() {
		for(final IOperand op:operands)
			if(op == null || !op.isBooleanType())
				return false;
		return true;
	}

	@Override
	public boolean isDateSegment() {
		for(final IOperand op:operands)
			if(op == null || !op.isDateType())
				return false;
		return true;
	}

	@Override
	public void initialize(ValidationContext ctx) {
		segmentType = getSegmentType();
	}

	/**
	 * For {@link OperandsList} every non-null sub operand is allowed; null operands are rejected.
	 */
	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException{
		if ( operand == null )
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
	}

	/**
	 * Fails for an empty list or any null operand.
	 */
	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		boolean hasError = operands.isEmpty();
		for(IOperand op:operands){
			hasError |= op == null;
		}
		if (hasError)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
	}
	
	/**
	 * Only a list of exactly one editable operand counts as editable.
	 */
	@Override
	protected boolean isNotNotEditableSegment(){
		if(operands.size() == 1 && operands.get(0) != null && operands.get(0).isEditable())
			return true;
		return false;
	}

	/**
	 * Each non-null operand evaluates the same input elements. Results are concatenated without
	 * removing duplicates.
	 */
	@Override
	public List<IElement> evaluateSegment(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		final List<IElement> results = new ArrayList<>();
		for(final IOperand op:operands)
			if (op != null)
				results.addAll(op.evaluate(elements,ctx));
		return results;
	}
	
}
