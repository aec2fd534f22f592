/*
 * Evaluates an operator chain once per input element. evaluateSegment sends each element through
 * evaluateOneElement and then passes the collected list to applyFilter. For one element, every
 * operand is evaluated against a list holding only that element, and the first value of each
 * operand is kept, or null if it has none. The subclass's evaluateOperation then combines these
 * values in operand order. When the input is an EvaluationResultSegment, the result is wrapped in
 * a new segment that links the input, this operation and the value.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractVectorOperation extends MultiOperand {

	@Override
	public List<IElement> evaluateSegment(List<IElement> elements,
			EvaluationContext ctx) throws EvaluationException {
		return applyFilter(evaluateVector(elements, ctx), ctx);
	}

	private List<IElement> evaluateVector(List<IElement> elements,
			EvaluationContext ctx) throws EvaluationException {
		final List<IElement> results = new ArrayList<IElement>();
		// An empty input still yields exactly one result, computed from a null element, so a chain
		// with no context elements produces a single value rather than none.
		if (!elements.isEmpty()) {
			for (IElement ele : elements) {
				results.add(evaluateOneElement(ele, ctx));
			}
			return results;
		}
		results.add(evaluateOneElement(null, ctx));
		return results;
	}

	protected IElement evaluateOneElement(IElement element,
			EvaluationContext ctx) throws EvaluationException {
		final List<IElement> list = new ArrayList<IElement>();
		list.add(element);
		// The parameter list has one entry per operand, so evaluateOperation can pair entry i with
		// operators.get(i).
		IElement result = evaluateOperation(evaluateParameters(list, ctx), ctx);
		if (element instanceof EvaluationResultSegment) {
			return new EvaluationResultSegment(
					(EvaluationResultSegment) element, this, result);
		}
		return result;
	}

	private List<IElement> evaluateParameters(List<IElement> elements,
			EvaluationContext ctx) throws EvaluationException {
		final ArrayList<IElement> results = new ArrayList<IElement>();
		for (IOperand operand : operands) {
			addResults(results, operand.evaluate(elements, ctx));
		}
		return results;
	}

	/**
	 * Only the first value of each operand counts, and an empty result adds null so that positions
	 * stay aligned with the operators list.
	 */
	protected void addResults(ArrayList<IElement> results, List<IElement> values) {
		results.add(!values.isEmpty() ? values.get(0) : null);
	}

	protected abstract IElement evaluateOperation(List<IElement> elements,
			EvaluationContext ctx) throws EvaluationException;

	@Override
	protected String getSeparatorString(int index) {
		RuleOperator op = operators.get(index);
		// A null operator at this index produces an empty separator; any other operator is padded
		// with one space on each side.
		return op != null ? (new StringBuilder(" ").append(op.getText()).append(" ")).toString() : "";
	}

}
