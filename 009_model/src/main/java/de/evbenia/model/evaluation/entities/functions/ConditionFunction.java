/*
 * Implements a boolean rule function that applies a named filter condition, chosen in the
 * evaluation context, to each element. While operands are added, adaptOperand swaps the first
 * navigation operand for a FilterCategory of the same name and stores it in category. Validation
 * and evaluation then look up filter groups by that category. At evaluation, the group selected in
 * the context supplies the condition for the base type, and each element is tested on its own.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IParameterCategory;
import de.evbenia.model.evaluation.entities.operands.IParameterValue;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Invokes a named condition
 * usage: Condition(<selectable_condition_name>)
 */
public class ConditionFunction extends AbstractBooleanFunction implements IFilterFunction {
	/**
	 * Set only by adaptOperand, and null until a first operand has been adapted.
	 */
	public FilterCategory category;

	public ConditionFunction(Functions token) {
		super(token);
	}

	@Override
	public IOperand adaptOperand(IOperand operand) {
		// Later operands, or operands that are not navigation segments, are passed on unchanged
		// and then rejected by checkOperandType.
		if (operand instanceof NavigationSegment && operands.isEmpty()) return category = new FilterCategory(operand.getName());
		else return operand;
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.Boolean);
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		if (operands.isEmpty()) throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
		List<NamedFilterGroup> filters = ctx.getPFilterMgr().getFilterGroups(category);
		// A null group list counts as a missing parameter; a non-empty one marks the category as
		// having values to choose from.
		if (filters == null) throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
		if (!filters.isEmpty()) category.hasParameterValues = true;
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		// Only an adapted FilterCategory is valid as operand 0, and no further operands are
		// allowed.
		if (index == 0) {
			if (!(operand instanceof FilterCategory))
				throw new ValidationFailedException(ValidationError.NOT_VALID_OPERATOR);
		} else
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<>();
		// Without a context no condition can be chosen, so the result is empty.
		if (ctx != null) {
			IOperand condition = getParametricCondition(ctx);
			if (condition != null) { // name valid and to be applied to the base type
				for (IElement obj : elements) {
					// Each element is wrapped in its own list so results line up one per element;
					// any true value counts as a match.
					List<IElement> list = new ArrayList<>();
					list.add(obj);
					List<IElement> evaluated = condition.evaluate(list, ctx);
					boolean matched = false;
					for (IElement cond : evaluated) {
						if (cond.getBooleanValue()) {
							matched = true;
							break;
						}
					}
					results.add(new BooleanElement(matched));
				}
			} else
				results.add(new BooleanElement(false));

			return results;
		}
		return results;
	}

	@Override
	public IParameterCategory getCategory() {
		return category;
	}

	@Override
	public IOperand getParametricCondition(EvaluationContext ctx) {
		// The value selected for the category is cast to NamedFilterGroup, and its condition is
		// taken for this function's base type.
		NamedFilterGroup group = (NamedFilterGroup) ctx.getSelectedValue(category);
		return (group != null) ? group.getFilterCondition(getBaseType()) : null;
	}

	@Override
	public List<IParameterValue> getParameterValues(EvaluationContext ctx) {
		List<IParameterValue> elements = new ArrayList<>();
		// Lists the category's filter groups from the context's filters manager as the values that
		// can be selected.
		elements.addAll(ctx.getFiltersManager().getFilterGroups(category));
		return elements;
	}
}
