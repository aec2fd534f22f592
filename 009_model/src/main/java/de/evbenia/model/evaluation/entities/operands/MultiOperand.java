/*
 * Base for operands built from several sub-operands. Two parallel lists hold each sub-operand and
 * its operator, with index i in one matching index i in the other. getSegmentString joins the
 * sub-operands with their operator texts and adds brackets based on priority, chaining and
 * negation. equalsSegment compares only the class and the operand count, while equalsThis compares
 * operands and operator tokens position by position.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.functions.Function;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiOperand extends AbstractOperand {


	public void addOperand(final IOperand operand, final RuleOperator operator) {
		// Both lists grow together to stay aligned. The operator may be null, in which case
		// getSeparatorString yields an empty separator.
		operands.add(operand);
		operators.add(operator);
	}


	/**
	 * Splices the entry at offset from toExtract into this operand at pos + offset. Take [a, X, d]
	 * where X holds [b, c]: offset 0 gives [a, b, d], and offset 1 then gives [a, b, c, d].
	 * Offsets must therefore go in ascending order, starting with 0.
	 */
	protected void insertOperand(int pos, int offset, final MultiOperand toExtract) {
		final IOperand operand = toExtract.operands.get(offset);
		RuleOperator operator = toExtract.operators.get(offset);
		if (offset == 0) {	// the first extracted operand replaces the one at pos
			// If the first extracted entry has no operator, it keeps the operator of the entry it
			// replaces.
			if (operator == null)
				operator = operators.get(pos);
			operands.set(pos, operand);
			operators.set(pos, operator);
		}
		else {
			operands.add(pos + offset, operand);
			operators.add(pos + offset, operator);
		}
	}


	@Override
	public String getSegmentString() {
		String inner = getInnerSegmentString();
		return outerBracketsNeeded() ? '(' + inner + ')' : inner;
	}


	protected String getInnerSegmentString() {
		if (operands.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i=0; i < operands.size(); i++) {
			// Exceptions are swallowed, so the text may be partial; a null operand is skipped, but
			// its separator is still written.
			try {	// NullPointerExceptions are ignored
				if (i > 0) 
					sb.append(getSeparatorString(i));
				IOperand op = operands.get(i);
				if (op != null) {
					if (innerBracketsNeeded(op))
						sb.append('(' + op.toString() + ')');
					else 
						sb.append(op.toString());
				}
			}
			catch (NullPointerException e) {}
		}
		return sb.toString();
	}


	protected String getSeparatorString(int index) {
		RuleOperator op = operators.get(index);
		// The separator is the operator text followed by one space, with no leading space.
		return op != null ? op.getText() + " " : "";
	}


	private boolean innerBracketsNeeded(IOperand inner) {
		// Brackets go around a non-function multi-operand whose priority does not exceed this
		// one's, unless it already brackets itself.
		if (inner instanceof MultiOperand && !(inner instanceof Function) && 
			  this.getPriority().greaterEqual( inner.getPriority()) && 
			  !((MultiOperand)inner).outerBracketsNeeded()) {	// inner operand does not set its own brackets
				return true;
		}
		return false;
	}


	protected boolean outerBracketsNeeded() {
		// Outer brackets are needed when a segment follows, when this is its parent's next
		// segment, or when it is negated with more than one operand.
		if (this.getNextSegment() != null ||	// brackets for next segment necessary
 				(parent != null && parent.getNextSegment() == this) ||	// brackets for next segment necessary
  			negating != null && operands.size() > 1)	// brackets for negating with more than one operand necessary
			return true;
		return false;
	}


	@Override
	public boolean equalsSegment(IOperand o) {
		// Operand contents are not compared; same class and equal count are enough.
		if (this.getClass() != o.getClass())
			return false;
		if (operands.size() == ((MultiOperand)o).operands.size())
			return true;
		return false;
	}


	@Override
	public boolean equalsThis(final IOperand o) {
		if (!(o instanceof MultiOperand))
			return false;
		MultiOperand other = (MultiOperand) o;
		if (operands.size() != other.operands.size())
			return false;
		if (operators.size() != other.operators.size())
			return false;
		for (int i=0; i < operands.size(); i++) {
			IOperand op1 = operands.get(i);
			IOperand op2 = other.operands.get(i);
			// op1 must not be null; the comparison recurses through nested operands.
			if (!op1.equalsThis(op2))
				return false;
		}
		for (int i=0; i < operators.size(); i++) {
			RuleOperator op1 = operators.get(i);
			RuleOperator op2 = other.operators.get(i);
			// Null operators must sit at the same positions; non-null operators are compared by
			// token.
			if (op1 == null && op2 != null ||
					 op1 != null && op2 == null)
				return false;
			if (op1 != null && op2 != null && !op1.token.equals(op2.token))
				return false;
		}
		return true;
	}


	/**
	 * Hook for checking the operand at index; the default accepts any operand.
	 */
	@SuppressWarnings("static-method") public void checkOperandType(@SuppressWarnings("unused") IOperand operand,
			@SuppressWarnings("unused") int index) throws ValidationFailedException {
	}


	/** Tells whether the sub operands of this segment are valid.
	 * <p>
	 * By default, all operands in the <code>operand</code> list are tested for validity.
	 *
	 * @return
	 */
	@Override
	public boolean isValidSegment() {	
		// Each sub-operand is checked with isValid, covering its filter and chain as well.
		for (IOperand op : operands) 
			if (!op.isValid())
				return false;
		return true;
	}	


	/** Returns whether this operand allows optional parameters.
	 *
	 * @return
	 */
	public boolean allowOptionalParameters() {
		return false;
	}


	/**
	 * Kept aligned with operators by index.
	 */
	public List<IOperand> operands = new ArrayList<>();
	public List<RuleOperator> operators = new ArrayList<>();
}
