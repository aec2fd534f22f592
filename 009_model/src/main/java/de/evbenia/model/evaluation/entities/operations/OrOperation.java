/*
 * Computes a boolean disjunction over an operand chain. checkOperandType rejects a missing operand
 * or a non-boolean one with BOOLEAN_EXPECTED. initialize merges non-negated nested OR chains into
 * this one. evaluateOneElement is overridden to test each context element directly, so
 * evaluateOperation is bypassed and the result is not wrapped in an EvaluationResultSegment.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

public class OrOperation extends AbstractVectorOperation {

	@Override
	public OperationPriorities getPriority() {
		return OperationPriorities.OR;
	}

	@Override
	public TypeDefinition getSegmentType() {
		return BaseTypeFactory.getBooleanType();
	}

	@Override
	public boolean isBooleanSegment() {
		return true;
	}

	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException {
		if (operand == null || !operand.isBooleanType()) {
			throw new ValidationFailedException(
					ValidationError.BOOLEAN_EXPECTED);
		}
	}

	@Override
	public void initialize(ValidationContext ctx) {
		for (int i = 0; i < operands.size(); i++) {
			IOperand operand = operands.get(i);
			if (operand instanceof OrOperation) {
				final OrOperation op = (OrOperation) operand;
				// A negated nested OR stays whole because its negation covers the whole group.
				if (!operand.isNegating()) {
					for (int j = 0; j < op.operands.size(); j++) {
						insertOperand(i, j, op);
					}
				}
			}
		}
	}

	@Override
	protected IElement evaluateOneElement(IElement element,
			EvaluationContext ctx) throws EvaluationException {
		// Every operand is evaluated against a list holding only the current context element.
		final List<IElement> list = new ArrayList<IElement>();
		list.add(element);
		boolean result = false;
		for (IOperand operand : operands) {
			// An operand holds if any of its results is true; an empty result adds nothing.
			for (IElement bool : operand.evaluate(list, ctx)) {
				if (bool.getBooleanValue()) {
					result = true;
					break;
				}
			}
			// The first true operand ends the evaluation, so later operands are not evaluated.
			if (result) {
				break;
			}
		}
		return new BooleanElement(result);
	}

	@Override
	protected IElement evaluateOperation(List<IElement> elements,
			EvaluationContext ctx) {
		// This method is not reached on the evaluation path, because evaluateOneElement is
		// overridden and does not call it.
		return null;
	}

}
