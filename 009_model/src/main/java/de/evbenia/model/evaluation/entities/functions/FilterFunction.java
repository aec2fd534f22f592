package de.evbenia.model.evaluation.entities.functions;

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
 * Realization of a pFilter function that executes a parametric expression for sequence elements 
 * in order to filter them.
 */
public class FilterFunction extends AbstractSequenceFunction implements IFilterFunction {

	/**
	 * Related pFilter category that provides pFilter group objects (holding filter conditions for those groups).
	 */
	public FilterCategory category;
	
	public FilterFunction(Functions token) {
		super(token);
	}

	@Override
	public IOperand adaptOperand(IOperand operand) {
		// Only a NavigationSegment given as the first operand becomes the FilterCategory. The
		// category is kept for validation and evaluation.
		if(operand instanceof NavigationSegment && operands.isEmpty()) {
			category = new FilterCategory(operand.getName());
			return category;
		}
			
		else return operand;
		
	}
	
	@Override
	public boolean isFilterSegment() {
		return true;
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.Text);
	}
		
	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {			
		// The category only exists once the first operand has been adapted.
		if(this.operands.isEmpty()) throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);	
		List<NamedFilterGroup> filters = ctx.getPFilterMgr().getFilterGroups(category);
		// A null group list is treated like a missing parameter. An empty list is accepted.
		if(filters == null) throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
		// Marks the category as selectable only when at least one filter group exists.
		if(!filters.isEmpty()) category.hasParameterValues = true;
	}

	@Override
	public void checkOperandType(IOperand operand, int paramPos) throws ValidationFailedException {
		// Exactly one operand is allowed, and it must be the adapted FilterCategory.
		if(paramPos == 0) {
			if(!(operand instanceof FilterCategory)) {
				throw new ValidationFailedException(ValidationError.NOT_VALID_OPERATOR);
			}
		} else throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
	}

	/**
	 * Evaluation of a pFilter function by assessing a previously selected named filter
	 * condition for all evaluation elements.
	 */
	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		List<IElement> result = new ArrayList<IElement>();
		// A null context yields an empty result rather than the input.
		if(ctx != null) {
			IOperand condition = getParametricCondition(ctx);
			// With no selected group the input list itself is returned unfiltered.
			if(condition == null) return elements;
			for(IElement obj: elements) {
				// A non-boolean condition cannot filter, so every element is kept.
				if (!condition.isBooleanType()) result.add(obj);
				else {
					// The condition is evaluated for each element alone. The element is kept if
					// any result is true, and break prevents adding it twice.
					List<IElement> list = new ArrayList<IElement>();
					list.add(obj);
					List<IElement> evaluated = condition.evaluate(list, ctx);
					for(IElement cond: evaluated) {
						if(cond.getBooleanValue()) {
							result.add(obj);
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the pFilter category of this function.
	 */
	@Override
	public IParameterCategory getCategory() {
		return category;
	}
	
	/**
	 * Gets the condition of a selected pFilter value depending on the evaluation 
	 * context. 
	 */
	@Override
	public IOperand getParametricCondition(EvaluationContext ctx) {
		// The selected value for this category is expected to be a NamedFilterGroup.
		NamedFilterGroup group = (NamedFilterGroup)ctx.getSelectedValue(category);
		// The condition depends on this segment's type, so one group can hold different conditions
		// per type.
		return group != null ? group.getFilterCondition(getSegmentType()) : null;
	}

	/**
	 * Gets all available pFilter groups for the pFilter category as parameter values.
	 */
	@Override
	public List<IParameterValue> getParameterValues(EvaluationContext ctx) {
		List<IParameterValue> elements = new ArrayList<IParameterValue>();
		// Groups are read from the evaluation context's filters manager and copied into a list
		// typed as parameter values.
		elements.addAll(ctx.getFiltersManager().getFilterGroups(category));
		return elements;
		
	}

}
