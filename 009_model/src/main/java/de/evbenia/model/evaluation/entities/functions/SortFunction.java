/*
 * Sorts a list of elements in place by sort keys evaluated on each element. In absolute mode the
 * first operand is evaluated to build the list, and the remaining operands are the keys. Otherwise
 * the input elements are sorted with every operand as a key. evaluateFunction stores the context
 * in a field before sorting, because the comparators read it on each comparison.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The sort() function takes the set elements, compares them according to the
 * expression defined or the operands given and sorts them ascending or
 * descending.
 */
public class SortFunction extends AbstractListFunction implements IVectorFunction {

	/**
	 * Key word "asc".
	 */
	private static final String ASC = "asc";
	/**
	 * Key word "desc".
	 */
	private static final String DESC = "desc";

	/**
	 * Walks the operands in order, treating "asc" and "desc" text operands as direction switches
	 * and every other operand as a key evaluated on both elements.
	 */
	public class CompareSegmentResult implements Comparator<IElement> {

		private final boolean ignoreFirstOperand;

		public CompareSegmentResult(boolean ignoreFirstOperand) {
			this.ignoreFirstOperand = ignoreFirstOperand;
		}

		@Override
		public int compare(IElement e1, IElement e2) {
			List<IOperand> tempOperands = new ArrayList<>();
			// Works on a copy, so dropping the first operand never changes the shared operand
			// list.
			tempOperands.addAll(operands);

			// In absolute mode the first operand already produced the list, so it is not used as a
			// key.
			if (ignoreFirstOperand && !tempOperands.isEmpty()) {
				tempOperands.remove(0);
			}

			int result = 0;
			boolean ascending = true;

			if (tempOperands.isEmpty())
				result = e1.compareTo(e2);

			for (IOperand operand : tempOperands) {
				// Keywords match case-insensitively and are never evaluated; the last one read
				// before the loop ends sets the sign of the result.
				if (operand instanceof TextOperand
						&& ASC.equals(((TextOperand) operand).text.toLowerCase())) {
					ascending = true;
					continue;
				} else if (operand instanceof TextOperand
						&& DESC.equals(((TextOperand) operand).text.toLowerCase())) {
					ascending = false;
					continue;
				}

				try {

					// An exception from either evaluation or from the comparison skips this key.
					List<IElement> l1 = Evaluator.evaluateElement(e1, operand, ctx);
					List<IElement> l2 = Evaluator.evaluateElement(e2, operand, ctx);

					result = AscendingFunction.compareLists(l1, l2);

				} catch (Exception e) {
					// error in evaluation normally skip to next operand
					continue;
				}

				// The first key that separates the two elements decides; later operands are not
				// read.
				if (result != 0) {
					break;
				}
			}

			// Example: with operands desc, x and compareLists giving -1 for the two x results,
			// this returns 1, so the second element sorts first.
			return ascending ? result : -result;
		}
	}

	/**
	 * Helper comparing the elements of an operand result and not the
	 * segments themselves.
	 */
	private final CompareSegmentResult operandComparator = new CompareSegmentResult(true);
	
	/**
	 * Helper comparing the elements with the operand parameters as options.
	 */
	private final CompareSegmentResult elementComparator = new CompareSegmentResult(false);

	/**
	 * Evaluation context to keep later comparison alive.
	 */
	private EvaluationContext ctx;

	/**
	 * Creates a concrete instance of the given token.
	 * 
	 * @param token
	 *            Enum entry.
	 */
	public SortFunction(Functions token) {
		super(token);
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.Any);
	}

	@Override
	public List<ParamDefinition> getOptionalParameter() {
		return Arrays.asList(ParamDefinition.Any);
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		checkEitherParametersOrParent();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		if (operand == null) {
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		}
	}

	@Override
	protected boolean useElementsFromInput() {
		return !isAbsolute();
	}

	@Override
	protected List<IElement> evaluateOperandsToInputList(IElement element, EvaluationContext ctx)
			throws EvaluationException {
		// Only the first operand builds the list, and the operand comparator then skips that
		// operand; with no operands, null is passed.
		return Evaluator.evaluateElement(element, operands.isEmpty() ? null : (operands.get(0)), ctx);
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		this.ctx = ctx;

		// Collections.sort is stable, so elements that no key separates keep their input order;
		// the given list itself is reordered and returned.
		Collections.sort(elements, isAbsolute() ? operandComparator : elementComparator);

		return elements;
	}

	protected int adaptResult(int result) {
		return result;
	}

}
