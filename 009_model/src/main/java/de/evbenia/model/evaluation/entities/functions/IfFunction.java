/*
 * Implements the conditional rule function: operand 0 is a boolean condition, operand 1 the value
 * when it holds, and an optional operand 2 the value otherwise. Besides evaluation, it reports a
 * segment type, property definition and boolean, numeric or date kind derived from the branch
 * operands only, so callers see the if-expression as having the type its branches share.
 * Validation permits two or three operands, the first of which must be boolean.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.IfElement;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.BooleanOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The basic function for conditional statements in Evbenia. The function has two mandatory
 * parameters. The first one must be a boolean {@link IOperand} and represents the condition.
 * If this is true, the second parameter will be evaluated, otherwise the optional third
 * parameter.
 *
 */
public class IfFunction extends Function {

	public IfFunction(Functions token) {
		super(token);
	}
	

	@Override
	public IOperand getThisOrNextRelevantSegment() {
		// This resolves to itself only when the then-branch has a property definition and, if an
		// else-branch exists, that branch has the identical one; otherwise the search moves on to
		// the next segment, or yields null at the end of the chain.
		IOperand op1 = operands.size() > 1 ? operands.get(1) : null;
		PropertyDefinition pd1 = op1 != null ? op1.getResultingPropDef() : null;
		IOperand op2 = operands.size() > 2 ? operands.get(2) : null;
		PropertyDefinition pd2 = op2 != null ? op2.getResultingPropDef() : null;
		if (pd1 == null || (operands.size() > 2 && pd1 != pd2))
			return nextSegment != null ? ((AbstractOperand)nextSegment).getThisOrNextRelevantSegment() : null;
		return this;
	}


	@Override
	public TypeDefinition getSegmentType() {
		if (operands.size() > 1) {
			TypeDefinition td = null;
			for (int i=1; i<operands.size(); i++) {
				IOperand op = operands.get(i);
				TypeDefinition opTd = op != null ? op.getResultingType() : null;
				// A null type from an earlier branch is replaced by the next branch's type.
				// Branches must share one type by identity, except that two numeric types are
				// accepted together and the first branch's type is returned, e.g. an integer
				// then-branch with a decimal else-branch gives the integer type.
				if (td == null)
					td = opTd;
				else if ((!(td instanceof INumericTypeDefinition) || !(opTd instanceof INumericTypeDefinition)) && td != opTd)
					return null;
			}
			return td;
		}
		return null;
	}


	@Override
	public PropertyDefinition getSegmentPropDef() {
		if (operands.size() > 1) {
			PropertyDefinition pd = null;
			for (int i=1; i<operands.size(); i++) {
				IOperand op = operands.get(i);
				PropertyDefinition opPd = op != null ? op.getResultingPropDef() : null;
				// Unlike the type check, property definitions must be identical with no numeric
				// leniency; differing branches give null.
				if (pd == null)
					pd = opPd;
				else if (pd != opPd)
					return null;
			}
			return pd;
		}
		return null;
	}


	@Override
	public boolean isBooleanSegment() {
		// Every branch operand must be present and boolean; with only a condition operand the loop
		// never runs and true is returned. The numeric and date checks below follow the same rule.
		for (int i=1; i<operands.size(); i++) {
			IOperand op = operands.get(i);
			if (op == null || !op.isBooleanType())
				return false;
		}
		return true;
	}


	@Override
	public boolean isNumericSegment() {
		for (int i=1; i<operands.size(); i++) {
			IOperand op = operands.get(i);
			if (op == null || !op.isNumericType())
				return false;
		}
		return true;
	}


	@Override
	public boolean isDateSegment() {
		for (int i=1; i<operands.size(); i++) {
			IOperand op = operands.get(i);
			if (op == null || !op.isDateType())
				return false;
		}
		return true;
	}


	protected boolean orAndOperation = false;

	@Override
	public List<ParamDefinition> getMandatoryParameters() {
		return Arrays.asList(ParamDefinition.Boolean, ParamDefinition.Any);
	}

	@Override
	public List<ParamDefinition> getOptionalParameter() {
		return Arrays.asList(ParamDefinition.Any);
	}
	
	@Override
	public boolean canHaveMultipleOptionalParams() {
		return false;
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		if (operands.size() < 2)
			throw new ValidationFailedException(ValidationError.MORE_PARAMETERS_EXPECTED);
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		if (operand == null)
			throw new ValidationFailedException(ValidationError.OPERAND_EXPECTED);
		// Index 0 must be boolean and indexes above 2 are refused, capping the function at three
		// operands; branch operands may be of any type.
		if (index == 0 && !operand.isBooleanType())
			throw new ValidationFailedException(ValidationError.BOOLEAN_EXPECTED);
		if (index > 2)
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<IElement>();
		if (!operands.isEmpty()) {
			IOperand cOperand = operands.get(0);
			if (cOperand == null)
				throw new EvaluationException(EvaluationMessage.RuleProblem);
			// The condition is evaluated against the same input elements the branches receive.
			List<IElement> conditions = cOperand.evaluate(elements, ctx);
			if (conditions != null) {
				boolean isTrue = false;
				// Conditions are ORed, so the branch is taken if any value is true: [false, true]
				// selects operand 1, while an empty list selects the else path.
				for (IElement value : conditions)
					isTrue |= value.getBooleanValue();
				if (isTrue) {	// condition is true => return value of second operand
					if (operands.size() > 1 && operands.get(1) != null) {
						IOperand operand = operands.get(1);
						// Each branch value is wrapped in an IfElement together with the operand
						// that produced it.
						for (IElement element : operand.evaluate(elements, ctx))
							results.add(new IfElement(element,operand));
						return results;
					}
					else // don't show anything, if there is no value for the boolean equivalent being true
						return results;
				}
				else {	// condition is false, try to use third operand
					if (operands.size() > 2 && operands.get(2) != null) {
						IOperand operand = operands.get(2);
						for (IElement element : operand.evaluate(elements, ctx))
							results.add(new IfElement(element,operand));
						return results;
					}
					else { // no third operand -> only show base value of line/column object
						if (operands.size() > 1 && operands.get(1) != null) {
							IOperand op1 = operands.get(1);
							// This passes the input elements through only when operand 1 denotes
							// the object itself, a non-base type equal to its base type with no
							// property definition; any other then-branch yields an empty result
							// when the condition fails.
							if (!op1.getResultingType().isBaseType() && op1.getBaseType() == op1.getResultingType() && op1.getResultingPropDef() == null) {
								results.addAll(elements);
								return results;
							}
						}									
						return results;
					}
				}
			}
		}
		return results;
	}
	
	
	public void getHardcodedValues() {
		String[] values = new String[]{"",""};
		if (operands.size() > 1 && operands.get(1) != null) {
			IOperand operand = operands.get(1);
			if (operand instanceof TextOperand)
				values[0] = ((TextOperand)operand).text;
			if (operand instanceof NumberOperand)
				values[0] = ((NumberOperand)operand).getName();
			if (operand instanceof BooleanOperand)
				values[0] = ((BooleanOperand)operand).getName();
		}
		if (operands.size() > 2 && operands.get(2) != null) {
			IOperand operand = operands.get(2);
			if (operand instanceof TextOperand)
				values[1] = ((TextOperand)operand).text;
			if (operand instanceof NumberOperand)
				values[1] = ((NumberOperand)operand).getName();
			if (operand instanceof BooleanOperand)
				values[1] = ((BooleanOperand)operand).getName();
		}
	}

}
