/*
 * Multiplies and divides a chain of numeric operands, which checkOperandType requires. initialize
 * works out whether the static result is an integer and merges non-negated nested products into
 * this chain. evaluateOperation folds the first operand value of each operand from left to right
 * and reports division by zero as an evaluation error.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

import java.util.List;

public class MultiplicativeOperation extends AbstractVectorOperation {

	/**
	 * Static type flag, recomputed by initialize: it stays true only when every operand is an
	 * integer and no operator other than MULT joins them.
	 */
	private boolean isInteger = true;

	@Override
	public OperationPriorities getPriority() {
		return OperationPriorities.MULT;
	}

	@Override
	public TypeDefinition getSegmentType() {
		return isInteger ? BaseTypeFactory.getIntegerType() : BaseTypeFactory
				.getDecimalType();
	}

	@Override
	public boolean isNumericSegment() {
		return true;
	}

	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException {
		if (operand == null) {
			throw new ValidationFailedException(
					ValidationError.OPERAND_EXPECTED);
		}
		if (!operand.isNumericType()) {
			throw new ValidationFailedException(
					ValidationError.DATE_OR_NUMBER_EXPECTED);
		}
	}

	@Override
	public void initialize(ValidationContext ctx) {
		isInteger = true;
		for (int i = 0; i < operands.size(); i++) {
			IOperand operand = operands.get(i);
			RuleOperator operator = operators.get(i);
			// For example, a * b with integer operands is typed integer, while a / b is typed
			// decimal because of the DIV operator.
			isInteger &= (operator == null || operator.token == Tokens.MULT)
					&& operand != null
					&& operand.getResultingType() == BaseTypeFactory
							.getIntegerType();
			if (operand instanceof MultiplicativeOperation) {
				final MultiplicativeOperation op = (MultiplicativeOperation) operand;
				// A negated nested product stays whole so that its negation still applies to the
				// whole group.
				if (!operand.isNegating()) {
					for (int j = 0; j < op.operands.size(); j++) {
						insertOperand(i, j, op);
					}
				}
			}
		}
	}

	@Override
	protected IElement evaluateOperation(List<IElement> elements,
			EvaluationContext ctx) throws EvaluationException {
		boolean isInteger = true;
		double mult = 1;
		for (int i = 0; i < elements.size(); i++) {
			IElement element = elements.get(i);
			RuleOperator op = operators.get(i);
			// Any missing value makes the whole result 0 and stops the fold, including in front of
			// a division.
			if (element == null) {
				mult = 0;
				break;
			}
			isInteger &= element.isIntegerType();
			// The first value always multiplies in; after that, only MULT and DIV have an effect.
			if (i == 0 || op.token == Tokens.MULT) {
				mult *= element.getNumberValue().doubleValue();
			} else if (op.token == Tokens.DIV) {
				double divisor = element.getNumberValue().doubleValue();
				// A zero divisor raises DIV0 instead of producing an infinite or NaN result.
				if (divisor == 0) {
					throw new EvaluationException(EvaluationMessage.DIV0);
				}
				mult /= divisor;
			}
		}
		// An integer is returned only when all values are integers and the result is whole. For
		// example, 6 / 3 gives integer 2, 7 / 2 gives decimal 3.5, and decimal 2.0 * 3 gives
		// decimal 6.0.
		if (isInteger && Double.valueOf(mult).intValue() == mult) {
			return new IntegerElement(Double.valueOf(mult));
		}
		return new DecimalElement(mult);
	}

}
