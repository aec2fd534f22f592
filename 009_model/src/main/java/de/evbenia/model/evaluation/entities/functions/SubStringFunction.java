package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Returns a substring of any input element or string parent node. The second
 * parameter defines the index of the first character (included) the sub string
 * should contain. If a third parameter is given it determines the position
 * where the string will end (not included). Indexing starts with 0. If the
 * arguments are negative they are taken from the end of the string.
 */
public class SubStringFunction extends AbstractStringFunction {

	/**
	 * Creates a concrete instance of the given token.
	 * 
	 * @param token
	 *            Enum entry.
	 */
	public SubStringFunction(Functions token) {
		super(token);
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.StringOrParent, ParamDefinition.Integer);
	}

	@Override
	public List<ParamDefinition> getOptionalParameter() {
		return Arrays.asList(ParamDefinition.Integer);
	}

	@Override
	public boolean canHaveMultipleOptionalParams() {
		// can optionally be substring(2, 3) or substring('sss', 2, 3)
		return false;
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		checkEitherParametersOrParent();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		if (operand == null) {
			throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
		}
		// At most three operands: string, start, end.
		if (index > 2) {
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		}
		// Only operand 0 may be non-numeric, because it can be the string source.
		if (index > 0 && !operand.isNumericType()) {
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
		}
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {

		List<IElement> results = new ArrayList<>();

		int elIndex = -1;
		int startIndex = -1;
		int endIndex = -1;
		String string;

		// Without input, operand 0 must supply the strings.
		if (elements == null || elements.isEmpty()) {
			if (operands.size() == 3) {
				elIndex = 0;
				startIndex = 1;
				endIndex = 2;
			} else if (operands.size() == 2) {
				elIndex = 0;
				startIndex = 1;
			} else if (operands.size() == 1) {
				// only one operand without input: it is the string itself
				return Evaluator.evaluateElements(elements, operands.get(0), ctx);
			}
		} else {
			// Even with input, three operands mean operand 0 replaces the input strings.
			if (operands.size() == 3) {
				elIndex = 0;
				startIndex = 1;
				endIndex = 2;
			} else if (operands.size() == 2) {
				// Two operands: a numeric first one means (start, end) on the input, otherwise
				// (string, start).
				if (operands.get(0).isNumericType()) {
					startIndex = 0;
					endIndex = 1;
				} else {
					elIndex = 0;
					startIndex = 1;
				}
			} else if (operands.size() == 1) {
				startIndex = 0;
			} else {
				// No operands leaves the input unchanged.
				return elements;
			}
		}

		if (elIndex >= 0) {
			// The strings are evaluated against the input, and the result replaces it.
			elements = Evaluator.evaluateElements(elements, operands.get(elIndex), ctx);
		}

		if (elements == null)
			return results;

		for (IElement element : elements) {
			string = element.getStringValue();
			int start = 0;
			// MAX_VALUE means "to the end". It is clamped to the length below.
			int end = Integer.MAX_VALUE;

			if (startIndex >= 0) {

				// Indices are evaluated per element, so they may differ per string. Only the first
				// result is used.
				List<IElement> elems = Evaluator.evaluateElement(element, operands.get(startIndex), ctx);
				start = (elems.get(0)).getNumberValue().intValue();

			}
			if (endIndex >= 0) {
				List<IElement> elems = Evaluator.evaluateElement(element, operands.get(endIndex), ctx);
				end = (elems.get(0)).getNumberValue().intValue();
			}

			// A start at or past the end drops the element rather than yielding "". An empty
			// string is always dropped here.
			if (start >= string.length() || string.isEmpty()) {
				continue;
			}

			if (end > string.length()) {
				end = string.length();
			}

			// When end equals start, the result is "". When end is below start, the element is
			// dropped.
			if (start >= 0 && end >= 0) {
				if (end < start) {
					continue;
				}
				results.add(new StringElement(string.substring(start, end)));
			} else {
				// At least one index is negative. The normalized start becomes the exclusive upper
				// bound and the normalized end the inclusive lower bound. Start 0 maps to the
				// length. Example: "hello" with start 0, end -2 gives start 5, end 3, result "lo".
				// With -1, -3 the result is "ll".
				start = (start == 0 ? string.length() : (start + string.length()) % string.length());
				end = Math.max(0, (end + string.length()) % string.length());
				// If the lower bound lands above the upper one, the element is dropped.
				if (end > start) {
					continue;
				}

				results.add(new StringElement(string.substring(end, start)));
			}
		}

		return results;
	}

}
