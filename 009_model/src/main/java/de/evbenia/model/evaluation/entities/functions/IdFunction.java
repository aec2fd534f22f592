/*
 * Rule function that maps each domain object in its input to that object's primary key as an
 * integer value. Validation demands a relation parameter or relation parent, and the operand's
 * type must be a plain modelled type.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the id of a domain object as an integer.
 *
 */
public class IdFunction extends AbstractNumericFunction {
	
	public IdFunction(Functions token) {
		super(token, false);
		// Marks the numeric result as integral, matching the IntegerElement values produced below.
		isInteger = true;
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
		// The exact class comparison rejects every subclass of TypeDefinition as well as null;
		// only a runtime class equal to TypeDefinition passes.
		if (td == null || td.getClass() != TypeDefinition.class)
			throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED);
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		for (IElement element : elements) {
			// Elements that are not result segments, or segments without a typed element, are
			// dropped, so the result can be shorter than the input; three segments where one lacks
			// an object give two ids.
			if (element instanceof EvaluationResultSegment) {
				TypedElement te = ((EvaluationResultSegment)element).getTypedElement();
				if (te != null)
					results.add(new IntegerElement(te.pk));
			}
		}
		return results;
	}
	
}
