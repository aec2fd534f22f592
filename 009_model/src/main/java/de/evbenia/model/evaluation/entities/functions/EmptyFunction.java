/*
 * Returns a single boolean that is true when no input element is left after dropping entries that
 * are null or that wrap a null through IDataWrapper layers. Validation only requires operands or a
 * parent, and it rejects null operands.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of the empty(.) function that tests if an element has no related child elements
 * within a given model entity.
 */
public class EmptyFunction extends AbstractBooleanFunction implements IVectorFunction {

	public EmptyFunction(Functions token) {
		super(token);
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.TypeRelOrParent);
	}
	
	@Override
	public List<ParamDefinition> getOptionalParameter() {
		return Arrays.asList(ParamDefinition.Relation);
	}
	
	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		this.checkEitherParametersOrParent();
	}

	@Override
	public void checkOperandType(IOperand operand, int paramPos) throws ValidationFailedException {
		// Only a null operand is refused; any operand type is accepted.
		if(operand == null) throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		
		for(int i=0; i < elements.size(); i++) {
			IElement element = elements.get(i);
			while(element instanceof IDataWrapper) element = (IElement) ((IDataWrapper<?>)element).getElement();
			// This removes the entry from the caller's list in place. The i-- keeps the index on
			// the element that shifts into the freed slot. Entries whose wrapped value is not null
			// stay in the list unchanged, wrapper included.
			if(element == null) elements.remove(i--);
		}
		// Example: [wrapper(null), null] loses both entries, so the result is true; [wrapper(x)]
		// keeps one entry and gives false.
		results.add(new BooleanElement(elements.isEmpty()));
		return results;
	}

}
