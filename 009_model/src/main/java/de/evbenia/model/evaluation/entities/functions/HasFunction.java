/*
 * Implements a boolean rule function that answers whether a relation yields at least one value.
 * Validation requires a relation, either as the single operand or as the parent segment, and
 * evaluation reduces the incoming element list to one BooleanElement.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks, if a relation contains at least one value.
 *
 */
public class HasFunction extends AbstractBooleanFunction implements IVectorFunction {

	public HasFunction(Functions token) {
		super(token);
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.Relation);
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		checkEitherParametersOrParentIsRelation();
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		if (operand == null)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		TypeDefinition td = operand.getResultingType();
		// Any base type is rejected, and a missing resulting type counts as invalid too.
		if (td == null  || td.isBaseType())
			throw new ValidationFailedException(ValidationError.RELATION_DEFINITION_EXPECTED);
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		for (int i=0; i<elements.size(); i++) {
			IElement element = elements.get(i);
			// Wrapped elements are unwrapped only to test whether they hold data; the unwrapped
			// value is not kept.
			if (element instanceof IDataWrapper)
				element = (IElement)((IDataWrapper)element).getElement();
			// Removal happens on the caller's list itself, and i is stepped back so the next entry
			// is not skipped; for [empty wrapper, x] the list shrinks to [x] and the result is
			// true.
			if (element == null)
				elements.remove(i--);
		}
		results.add(new BooleanElement(!elements.isEmpty()));
		return results;
	}

}
