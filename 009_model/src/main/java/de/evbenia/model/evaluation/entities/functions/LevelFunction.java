/*
 * Rule function that counts, for each result segment in its input, how many of its ancestors are
 * line bases, giving a nesting depth as an integer. Validation refuses every operand, so the
 * function is used without parameters and relies on its parent for input.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns back the level of a line base.
 *
 */
public class LevelFunction extends AbstractNumericFunction {

	public LevelFunction(Functions token) {
		super(token, false);
		isInteger = true;
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		checkEitherParametersOrParentIsRelation();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		throw new ValidationFailedException(ValidationError.NOT_ALLOWED_PARAMETERS);
	}

	@Override
	protected boolean useElementsFromInput() {
		return true;
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> result = new ArrayList<IElement>();
		for (IElement op : elements) {
			if (op instanceof EvaluationResultSegment) {
				int level = 0;
				EvaluationResultSegment temp = (EvaluationResultSegment)op;
				// The segment itself is not counted, only ancestors: a segment whose parent is a
				// line base and whose grandparent is not gives 1, and a root segment gives 0.
				while (temp.getParent() != null) {
					temp = temp.getParent();
					if (temp.isLineBase())
						level++;
				}
				result.add(new IntegerElement(level));
			}
		}
		return result;
	}

}
