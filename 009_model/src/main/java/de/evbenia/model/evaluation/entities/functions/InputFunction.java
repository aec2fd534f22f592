/*
 * Provides a rule function that reads a value chosen for a named input category from the
 * evaluation context. The first operand must be text and names the category; the optional second
 * operand supplies the candidate values and the result type, and a third gives each candidate's
 * display text. Validation in checkOperandType creates the category, so it must run before
 * getCategory or evaluation use it.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IParameterCategory;
import de.evbenia.model.evaluation.entities.operands.IParameterValue;
import de.evbenia.model.evaluation.entities.operands.InputCategory;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InputFunction extends Function implements IParameterFunction {
	
	public InputFunction(Functions token) {
		super(token);
	}
	
	
	@Override
	public IOperand getParameterParent(int index) {
		// A third parameter is resolved relative to the second operand, so the display expression
		// is read on each candidate value; every other parameter is resolved relative to this
		// function.
		if (index == 2 && operands.size() > 1)
			return operands.get(1);
		return this;
	}
	
	
	@Override
	public TypeDefinition getSegmentType() {
		if (operands.size() > 1) {
			IOperand op2 = operands.get(1);
			if (op2 != null)
				return op2.getResultingType();
		}
		// Without a candidate operand the input is plain text, which also drives the three kind
		// checks below.
		return BaseTypeFactory.getStringType();
	}


	@Override
	public PropertyDefinition getSegmentPropDef() {
		return null;
	}


	@Override
	public boolean isNumericSegment() {
		return getSegmentType() instanceof INumericTypeDefinition;
	}


	@Override
	public boolean isBooleanSegment() {
		return getSegmentType() instanceof BooleanTypeDefinition;
	}


	@Override
	public boolean isDateSegment() {
		return getSegmentType() instanceof DateTypeDefinition;
	}


	private InputCategory category;

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.Text);
	}

	@Override
	public List<ParamDefinition> getOptionalParameter() {
		return Arrays.asList(ParamDefinition.Type, ParamDefinition.RelProp);
	}
	
	@Override
	public boolean canHaveMultipleOptionalParams() {
		return false;
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		if (operands.isEmpty())
			throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
		if (operands.size() > 1) {
			IOperand op2 = operands.get(1);
			if (op2 == null)
				throw new ValidationFailedException(ValidationError.NOT_COMPLETE);			
		}
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		if (index == 0) {
			if  (!(operand instanceof TextOperand))
				throw new ValidationFailedException(ValidationError.TEXT_EXPECTED);
			// Each validation of operand 0 replaces the category with a new one built from its
			// text.
			category = new InputCategory(((TextOperand)operand).text);
		}
		else if (index != 1 && index > 2)
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		IParameterValue selected = ctx.getSelectedValue(category);
		List<IElement> results = new ArrayList<IElement>();
		// A selection from this function's own candidate list yields the candidate's original
		// element and so keeps its type; any other selection becomes text from its name, and no
		// selection gives an empty StringElement.
		if (selected instanceof ParameterValue)			
			results.add(((ParameterValue)selected).element);
		else
			results.add(new StringElement(selected != null ? selected.getName() : ""));
		return results;
	}


	@Override
	public IParameterCategory getCategory() {
		// The flag is set as a side effect of this getter whenever a candidate operand exists; it
		// is not cleared here.
		if (operands.size() > 1)
			category.hasParameterValues = true;
		return category;
	}


	@Override
	public List<IParameterValue> getParameterValues(EvaluationContext ctx) {
		// Candidates are computed by evaluating operand 1 with no starting element; null is
		// returned when there are fewer than two operands, the context is null or evaluation
		// throws, as the exception is caught without a result.
		if (operands.size() >= 2 && ctx != null) {
			List<IParameterValue> values = new ArrayList<IParameterValue>();
			try {
				List<IElement> results = Evaluator.evaluateElements(null,operands.get(1),ctx);
				for (IElement element : results) {
					ParameterValue value = new ParameterValue(element);
					if (operands.size() >= 3) {
						// The display expression is evaluated per candidate and only its first
						// result is kept; an empty result leaves the candidate showing its own
						// value.
						List<IElement> displayResults = Evaluator.evaluateElement(element, operands.get(2), ctx);
						if (!displayResults.isEmpty())
							value.displayValue = displayResults.get(0);
					}
					values.add(value);
				}
				return values;
			}
			catch (EvaluationException e) {
			}
		}
		return null;
	}
	
	
	/**
	 * Wraps one candidate element with an optional display element used for its name.
	 */
	class ParameterValue implements IParameterValue {
		
		private IElement element;
		private IElement displayValue;
		
		public ParameterValue(IElement element) {
			this.element = element;
		}

		
		@Override
		public String getName() {
			if (displayValue != null)
				return displayValue.getStringValue();
			return element.getStringValue();
		}
		
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			if (obj instanceof ParameterValue) {
				ParameterValue o = (ParameterValue)obj;
				// Equality and hashing depend only on the wrapped element, so two candidates with
				// different display values but equal elements count as the same selection.
				if ((element == null && o.element == null) || (element != null && element.equals(o.element)))
					return true;
				return false;
			}
			return super.equals(obj);
		}
		
		@Override
		public int hashCode() {
			return element == null ? 0 : element.hashCode();
		}
	}

}
