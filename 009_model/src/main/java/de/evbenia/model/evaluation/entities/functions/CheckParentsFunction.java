/*
 * Implements a boolean rule function that checks whether some chain of ancestors of each element,
 * reached through the base type's "parent" property, satisfies the first operand's condition.
 * checkParents recurses from an element through each parent that meets the condition. It succeeds
 * when it reaches an element with no parent or, if a second condition is given, any element on the
 * chain (the starting one included) that meets that condition. A set of visited elements, cleared
 * for each input element, stops cycles.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * check parents
 * checks recursively whether the parents of an element fulfil the condition;
 * an optional second condition ends the check successfully
 * usage: CheckParents(c == b)
 */
public class CheckParentsFunction extends AbstractBooleanFunction {

	public CheckParentsFunction(Functions token) {
		super(token);
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.Boolean);
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		if (operands.isEmpty()) throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		// Null is rejected before the index check. Index 0 is the condition on parents and index 1
		// the optional end condition, and both must be boolean.
		if (operand == null)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		if (index > 1) {
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		}
		if (!operand.isBooleanType())
			throw new ValidationFailedException(ValidationError.BOOLEAN_EXPECTED);
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<>();
		// Reused by all elements of this call and cleared before each one, so visits made while
		// checking an earlier element do not carry over.
		Set<TypedElement> set = new HashSet<>();
		TypeDefinition baseTd = getBaseType();
		// Without a base type or a property named parent, nothing is evaluated and the result is
		// empty.
		PropertyDefinition pd = baseTd != null? baseTd.getPropDef("parent"): null;
		if (pd != null) {
			for (IElement element : elements) {
				Object value = element.getValue();
				// Elements whose value is not a TypedElement get no result, so the list can be
				// shorter than the input.
				if (value instanceof TypedElement) {
					TypedElement te = (TypedElement) value;
					set.clear();
					results.add(new BooleanElement(checkParents(te, pd, set, ctx)));
				}
			}
		}
		return results;
	}

	private boolean checkParents(TypedElement te, PropertyDefinition pd, Set<TypedElement> set, EvaluationContext ctx) throws EvaluationException {
		// An element already seen in this walk gives false, so a cycle of parents ends instead of
		// recursing without end.
		if (te == null || set.contains(te)) return false;
		try {
			set.add(te);
			// first: check operand at current level
			if (operands.size() > 1) { // check termination
				EvaluationResultSegment element = new EvaluationResultSegment(te);
				// Any true value of the end condition at this element ends the walk with success,
				// before its parents are read.
				List<IElement> result = Evaluator.evaluateElement(element, operands.get(1), ctx);
				for (IElement bool : result) if (bool.getBooleanValue()) return true; // match
			}
			// second: check parent
			List<TypedElement> list = PropertyHandler.getRelatedAsList(te, pd); // get parent
			// An element with no parents counts as success.
			if (list.isEmpty()) return true;

			for (TypedElement parent : list) {
				EvaluationResultSegment element = new EvaluationResultSegment(parent);
				List<IElement> result = Evaluator.evaluateElement(element, operands.get(0), ctx);
				// Only parents that meet the condition are followed, and the first branch that
				// succeeds returns true; failed branches leave their elements in the set.
				for (IElement bool : result) if (bool.getBooleanValue()) { // match
					if (checkParents(parent, pd, set, ctx)) return true;
				}
			}
		} catch (InvalidArgumentException ivex) {
			// A failure while reading the parent relation counts as no match.
			return false;
		}

		return false;
	}
}
