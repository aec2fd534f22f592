/*
 * Compares a left and a right operand with ordering, equality, contains, starts-with or ends-with
 * tokens and returns boolean results. During validation, checkOperandType picks the comparison
 * kind from the left operand and checks that the right operand matches. It also records the left
 * property when that property has a fixed list of values. initialize can then switch the kind back
 * to number or boolean when the right operand is a literal from that list. evaluateSegment
 * evaluates the right side once and compares it with every left value.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EquationOperation extends MultiOperand {

	private static final int NUMBER = 2;

	private static final int TEXT = 3;

	private static final int BOOLEAN = 1;

	/**
	 * Comparison kind chosen during validation; it decides whether ordering and equality tokens
	 * compare strings or doubles.
	 */
	private int type;

	/**
	 * Set only when the left operand's property has a value list; getNumber then uses list
	 * positions and getLeftString uses the property's adapted value.
	 */
	private PropertyDefinition valuePd;

	@Override
	public OperationPriorities getPriority() {
		return OperationPriorities.EQUATION;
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
		if (operand == null) {
			throw new ValidationFailedException(
					ValidationError.OPERAND_EXPECTED);
		}
		if (index == 0) {
			type = getOperandType(operand);
			PropertyDefinition pd = operand.getResultingPropDef();
			if (pd != null && pd.hasValues()) {
				valuePd = pd;
			}
		} else {
			if (index == 1) {
				int operandType = getOperandType(operand);
				// A text right operand is accepted against a left property with a value list
				// whatever the left kind, and the comparison becomes textual.
				if (operandType == TEXT && valuePd != null) {
					type = TEXT;
				}

				else if ((type == BOOLEAN && operand.isBooleanType())
						|| (type == NUMBER && operand.isNumericType())
						|| (type == TEXT && !operand.isBooleanType() && !operand
								.isNumericType())) {
					// operand types match
				} else {
					throw new ValidationFailedException(
							ValidationError.OPERAND_TYPES_DONT_MATCH);
				}
			} else {
				// Only two operands are allowed, so a third relation in the same chain is
				// rejected.
				if (index > 1) {
					throw new ValidationFailedException(
							ValidationError.NOT_ALLOWED_TOO_MANY_RELATIONS);
				}
			}
		}

	}

	private int getOperandType(IOperand operand) {
		int type = TEXT;
		if (operand.isBooleanType()) {
			type = BOOLEAN;
		} else if (operand.isNumericType()) {
			type = NUMBER;
		}
		return type;
	}

	@Override
	public void initialize(ValidationContext ctx) {
		// If the right literal is one of the listed values, integer-typed properties compare as
		// NUMBER and boolean-typed ones as BOOLEAN. This needs checkOperandType to have run for
		// both operands first.
		if (valuePd != null
				&& operands.get(1) instanceof TextOperand
				&& valuePd.getValuesList().contains(
						((TextOperand) operands.get(1)).text)) {
			if (valuePd.getType() == BaseTypeFactory.getIntegerType()) {
				this.type = NUMBER;
			} else {
				if (valuePd.getType() == BaseTypeFactory.getBooleanType()) {
					this.type = BOOLEAN;
				}
			}
		}
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> elements,
			EvaluationContext ctx) throws EvaluationException {
		final List<IElement> results = new ArrayList<IElement>();
		boolean compared = false;
		List<IElement> result = operands.get(1).evaluate(elements, ctx);
		// Only the first right value is used, and a missing right value becomes null.
		final IElement right = !result.isEmpty() ? result.get(0) : null;
		result = operands.get(0).evaluate(elements, ctx);
		// The relation token is the operator in front of the second operand.
		final ITokens token = operators.get(1).token;
		if (!result.isEmpty()) {
			// A negated token is evaluated in its positive form, and the combined result is
			// inverted afterwards.
			final boolean not = token == Tokens.NOT_EQUALS
					|| token == Tokens.NOT_CONTAINS
					|| token == Tokens.NOT_STARTS_WITH
					|| token == Tokens.NOT_ENDS_WITH;
			// Positive tokens give one boolean per left value. Negated tokens give a single
			// boolean that is true only if no left value matched. For example, left values ["a",
			// "b"] with != "b" give [false].
			boolean notCompared = false;
			Iterator iterator = result.iterator();
			while (iterator.hasNext()) {
				IElement left = (IElement) iterator.next();
				if (token == Tokens.GTE) {
					if (type == TEXT) {
						compared = getLeftString(left).compareTo(
								getRightString(right)) >= 0;
					} else {
						compared = getNumber(left) >= getNumber(right);
					}
				} else if (token == Tokens.GT) {
					if (type == TEXT) {
						compared = getLeftString(left).compareTo(
								getRightString(right)) > 0;
					} else {
						compared = getNumber(left) > getNumber(right);
					}
				} else if (token == Tokens.LTE) {
					if (type == TEXT) {
						compared = getLeftString(left).compareTo(
								getRightString(right)) <= 0;
					} else {
						compared = getNumber(left) <= getNumber(right);
					}
				} else if (token == Tokens.LT) {
					if (type == TEXT) {
						compared = getLeftString(left).compareTo(
								getRightString(right)) < 0;
					} else {
						compared = getNumber(left) < getNumber(right);
					}
				} else if (token == Tokens.EQUALS || token == Tokens.NOT_EQUALS) {
					if (type == TEXT) {
						String lString = getLeftString(left);
						String rString = getRightString(right);
						// A right text containing '|' lists alternatives that are trimmed before
						// comparing; for example, "red | blue" matches a left "blue".
						if (rString.contains("|")) {
							// right side lists alternatives separated by '|'
							compared = false;
							for (String part : rString.split("\\|")) {
								if (lString.equals(part.trim())) {
									compared = true;
									break;
								}
							}
						} else {
							compared = lString.equals(rString);
						}
					} else {
						// Numeric equality uses exact double comparison.
						compared = getNumber(left) == getNumber(right);
					}
				} else if (token == Tokens.CONTAINS
						|| token == Tokens.NOT_CONTAINS) {
					// The text tokens always compare strings, whatever the kind, and case does not
					// matter because both sides are lower-cased.
					compared = getLeftString(left).contains(getRightString(right));
				} else if (token == Tokens.STARTS_WITH
						|| token == Tokens.NOT_STARTS_WITH) {
					compared = getLeftString(left).startsWith(getRightString(right));
				} else if (token == Tokens.ENDS_WITH
						|| token == Tokens.NOT_ENDS_WITH) {
					compared = getLeftString(left).endsWith(getRightString(right));
				}
				if (not) {
					notCompared |= compared;
				} else {
					results.add(new BooleanElement(compared));
				}
			}
			if (not) {
				results.add(new BooleanElement(!notCompared));
			}
			return results;
		}
		// When the left side has no values, EQUALS holds only for an empty or missing right value,
		// NOT_EQUALS holds only for a non-empty one, and every other token gives false.
		if (token == Tokens.EQUALS) {
			compared = "".equals(getRightString(right));
		} else {
			if (token == Tokens.NOT_EQUALS) {

				compared = !"".equals(getRightString(right));
			}
		}
		results.add(new BooleanElement(compared));
		return results;
	}

	private double getNumber(IElement element) {
		if (valuePd != null && element instanceof StringElement) {
			// A string value maps to its index in the value list, or -1 if it is not listed. With
			// values [low, medium, high], "high" > "low" compares 2 > 0.
			return valuePd.getValuesList().indexOf(element.getValue());
		}
		// A null element counts as 0.
		return element != null ? element.getNumberValue().doubleValue() : 0;
	}

	private String getLeftString(IElement element) {
		if (valuePd != null) {
			// With a value list, the element is not null-checked here; the adapted value is
			// lower-cased.
			return valuePd.getAdaptedValue(element).toLowerCase();
		}
		Object value = element.getValue();
		if (value != null) {
			String text = value.toString();
			// Line breaks become spaces so that multi-line text compares as a single line, and
			// lower-casing makes the comparison case-insensitive.
			if (text.contains("\n") || text.contains("\r")) {
				text = text.replaceAll("[\r\n]", " ");
			}
			return text.toLowerCase();
		}
		return "";
	}

	private String getRightString(IElement element) {
		// A missing right value compares as an empty string.
		if (element == null) {
			return "";
		}
		Object value = element.getValue();
		if (value != null) {
			String text = value.toString();
			if (text.contains("\n") || text.contains("\r")) {
				text = text.replaceAll("[\r\n]", " ");
			}
			return text.toLowerCase();
		}
		return "";
	}

	@Override
	protected String getSeparatorString(int index) {
		RuleOperator op = operators.get(index);
		return op != null ? (new StringBuilder(" ").append(op.getText()).append(" ")).toString() : "";
	}
}
