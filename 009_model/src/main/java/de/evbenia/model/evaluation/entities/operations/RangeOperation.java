/*
 * Selects a contiguous slice of the incoming element list by evaluating an optional start and an
 * optional end operand to integers and copying the elements whose indices fall in that inclusive
 * range. checkOperandType accepts at most two operands, requires any present one to be numeric,
 * and rejects a range where both bounds are missing. Filters and chained next segments are
 * ignored, so the slice keeps the element type of the list it cuts from.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * This operation defines a range of a specific list. The operation has a from
 * and an end parameter; either of them may be omitted, but not both.
 */
public class RangeOperation extends MultiOperand {

	@Override
	public OperationPriorities getPriority() {
		return OperationPriorities.RANGE;
	}
	
	@Override
	public String getName() {
		// Renders the range as start text, the operator stored at index 1, then end text, with an
		// omitted bound written as empty text.
		StringBuilder sb = new StringBuilder();
		sb.append(operands.get(0) != null ? operands.get(0) : "");
		sb.append(operators.get(1).getText());
		sb.append(operands.get(1) != null ? operands.get(1) : "");		
		return sb.toString();
	}

	@Override
	public void setFilter(SegmentFilter filter) {}

	@Override
	public void setNextSegment(IOperand next) {}

	@Override
	public TypeDefinition getSegmentType() {
		return getBaseType();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		// Index 0 is the start bound and index 1 the end bound, so a third operand is rejected.
		if(index>1) {
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		}
		// An omitted end is only accepted when a start exists; a range with both sides empty fails
		// here.
		if(index==1 && ( operand==null && ( operands.isEmpty() || operands.get(0)==null ) ) ) {
			throw new ValidationFailedException(ValidationError.INTEGER_EXPECTED);
		}
		// Omitted bounds arrive as null and skip this numeric check.
		if(operand!=null && !operand.isNumericType()) {
			throw new ValidationFailedException(ValidationError.INTEGER_EXPECTED);
		}
	}
	
	@Override
	public boolean allowOptionalParameters() {
		return true;
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<>();
		if(!operands.isEmpty()) {
			// A missing start defaults to 0 and a missing end to the last index; with 5 elements
			// and only start 2, indices 2 to 4 are taken.
			int left = 0;
			if(operands.get(0) != null) {
				left = operands.get(0).evaluate(elements,ctx).get(0).getNumberValue().intValue();
			}
			int right = elements.size() -1;
			if(operands.get(1) != null) {
				right = operands.get(1).evaluate(elements,ctx).get(0).getNumberValue().intValue();
			}
			try {
				// Both bounds are inclusive; an end past the list stops at the exception and keeps
				// what was collected (3 elements, range 1..10 gives indices 1 and 2), a negative
				// start yields an empty list, and start greater than end adds nothing.
				for(int i = left; i<=right; i++) {
					results.add(elements.get(i));
				}
				
			} catch (IndexOutOfBoundsException e) { }
		}
		return results;
	}

	@Override
	protected String getSeparatorString(int index) {
		return Tokens.RANGE.getText();
	}

}
