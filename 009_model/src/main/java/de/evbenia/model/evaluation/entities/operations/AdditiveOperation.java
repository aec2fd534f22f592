/*
 * Adds or subtracts a numeric or date chain, or concatenates text when any operand is non-numeric.
 * checkOperandType runs for each operand during validation and settles isNumeric and isDate.
 * initialize then decides whether the static result is an integer and merges suitable nested
 * additions into this chain. evaluateOperation folds the per-element parameter values from left to
 * right using the PLUS and MINUS operators.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

import java.util.List;

public class AdditiveOperation extends AbstractVectorOperation {

	/**
	 * Three states: null means no date operand has been seen, true means exactly one date operand
	 * was seen among numeric operands, and false means a second date or a non-numeric operand was
	 * seen.
	 */
	private Boolean isDate;

	private boolean isNumeric = true;

	private boolean isInteger;

	@Override
	public OperationPriorities getPriority() {
		return OperationPriorities.ADD;
	}

	@Override
	public TypeDefinition getSegmentType() {
		// Integer only when the chain is numeric and initialize found every operand to be of the
		// integer type; a numeric chain is decimal otherwise, and a non-numeric chain is string.
		return isNumeric ? isInteger ? BaseTypeFactory.getIntegerType()
				: BaseTypeFactory.getDecimalType() : BaseTypeFactory
				.getStringType();
	}

	@Override
	public boolean isNumericSegment() {
		return isNumeric;
	}

	@Override
	public boolean isDateSegment() {
		if (isDate != null && isDate) {
			return true;
		}
		return false;
	}

	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException {
		if (operand == null) {
			throw new ValidationFailedException(
					ValidationError.OPERAND_EXPECTED);
		}
		if (operand.isDateType() && isNumeric) {
			// For the first date operand, null becomes true; for a second date, true becomes
			// false, so date minus date is no longer treated as a date.
			isDate = isDate == null;
		}
		// A single non-numeric operand turns the whole chain into string concatenation, whatever
		// its position, and drops any date handling.
		if (!operand.isNumericType()) {
			isDate = false;
			isNumeric = false;
		}
	}

	@Override
	public void initialize(ValidationContext ctx) {
		isInteger = true;
		for (int i = 0; i < operands.size(); i++) {
			IOperand operand = operands.get(i);
			RuleOperator operator = operators.get(i);
			// A null operand or any operand whose type is not integer clears the flag for the
			// whole chain.
			isInteger &= (operand != null && operand.getResultingType() == BaseTypeFactory
					.getIntegerType());
			boolean include = false;
			if (operand instanceof AdditiveOperation) {
				final AdditiveOperation op = (AdditiveOperation) operand;
				// A nested addition with no operator in front is merged only if it has the same
				// numeric or text kind and is not negated.
				if (operator == null) {
					if (equalsType(op)) {
						include = !operand.isNegating();
					}
				} else {
					// A subtraction of a negated nested addition cancels out: the negation is
					// cleared and the nested chain's first operator becomes PLUS, so it can be
					// merged without the type check.
					if (operator.token == Tokens.MINUS && operand.isNegating()) {
						operand.setNegating(null);
						RuleOperator plus = new RuleOperator(Tokens.PLUS,
								operator.partition);
						op.operators.set(0, plus);
						include = true;
					} else {
						// A nested addition that follows MINUS without being negated stays whole,
						// because merging it would need the sign applied to each nested operator.
						if (operator.token != Tokens.MINUS
								&& !operand.isNegating() && equalsType(op)) {
							include = true;
						}
					}
				}
				if (include) {
					// flatten the nested addition into this one
					for (int j = 0; j < op.operands.size(); j++) {
						insertOperand(i, j, op);
					}
					// Moves i forward by the nested operand count, less one for the loop's own
					// increment, so the loop resumes after the merged positions.
					i = i + op.operands.size() - 1;
				}
			}
		}
	}

	private boolean equalsType(AdditiveOperation add) {
		// Only numeric versus non-numeric is compared, so a date sum and a plain numeric sum count
		// as the same kind.
		if (isNumericType() == add.isNumericType()) {
			return true;
		}
		return false;
	}

	@Override
	protected IElement evaluateOperation(List<IElement> elements,
			EvaluationContext ctx) {
		// This local flag tracks the runtime element types and hides the field of the same name.
		boolean isInteger = true;
		double sum = 0;
		if (isNumeric) {
			for (int i = 0; i < elements.size(); i++) {
				IElement element = elements.get(i);
				RuleOperator op = operators.get(i);
				if (element != null) {
					isInteger &= element.isIntegerType();
					// The first value is always added; after that, MINUS subtracts, other tokens
					// are ignored, and null values contribute nothing.
					if (i == 0 || op.token == Tokens.PLUS) {
						sum += element.getNumberValue().doubleValue();
					} else {
						if (op.token == Tokens.MINUS) {
							sum -= element.getNumberValue().doubleValue();
						}
					}
				}
			}
			if (isDateType()) {
				// The date result truncates the sum to an int; for example, 10.7 becomes 10.
				return new DateElement(Integer.valueOf((int) sum));
			}
			// A decimal is returned when a value was non-integer and no date operand was seen, or
			// when the sum has a fraction. For example, 1 + 2 gives integer 3, while 2.5 + 0.5
			// gives decimal 3.0.
			if (((!isInteger && isDate == null) || Double.valueOf(sum)
					.intValue() != sum)) {
				return new DecimalElement(sum);
			}
			return new IntegerElement(Double.valueOf(sum));
		} else {
			StringBuilder sb = new StringBuilder();
			// For text, MINUS is written out as "-" before the value: "ab" - "c" gives "ab-c". A
			// null value appends nothing, but its "-" still appears.
			for (int i = 0; i < operands.size(); i++) {
				RuleOperator op = operators.get(i);
				if (op != null && op.token == Tokens.MINUS) {
					sb.append("-");
				}
				IElement element = elements.get(i);
				if (element != null) {
					sb.append(element.getStringValue());
				}
			}
			return new StringElement(sb.toString());
		}
	}

}
