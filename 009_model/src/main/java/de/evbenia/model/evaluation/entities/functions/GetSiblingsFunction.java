/*
 * Returns the elements of the same type as the first input segment that match it on every relation
 * operand given. The first operand filters all elements known to the type manager of that type.
 * Each later operand narrows the previous matches. Only the last pass wraps its matches in
 * segments whose parent is that first input. If any pass throws, the results are cleared, and
 * every later pass then starts from nothing.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ParamDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Computes siblings by a specified relation.
 *
 */
public class GetSiblingsFunction extends Function
{
	/**
	 * @param token The triggering token
	 */
	public GetSiblingsFunction(Functions token)
	{	super(token);
	}

	@Override
	public TypeDefinition getSegmentType()
	{	return getBaseType();
	}

	@Override
	public List<ParamDefinition> getMandatoryParameters()
	{	return Arrays.asList(ParamDefinition.RelProp);
	}

	@Override
	public List<ParamDefinition> getOptionalParameter()
	{	return Arrays.asList(ParamDefinition.RelProp);
	}

	/**
	 * Only a single optional parameter is allowed beyond the mandatory one.
	 */
	@Override
	public boolean canHaveMultipleOptionalParams()
	{	return false;
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException
	{	if (operands.isEmpty())
			throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx)
	{	List<IElement> results = new ArrayList<IElement>();
		// Only the first input element is used, and only if it is a result segment. Otherwise the
		// loop does nothing, and the result is empty.
		EvaluationResultSegment parent = elements.isEmpty() || !(elements.get(0) instanceof EvaluationResultSegment)  ? null : (EvaluationResultSegment) elements.get(0);

		for (int i = 0; i< operands.size(); i++)
		{	IOperand path = !operands.isEmpty() ? operands.get(i) : null;
			if (parent != null && path != null)
			{	try
				{	TypeDefinition td  = parent.getType();
					List<IElement> evaluated = Evaluator.evaluateElement(parent, path, ctx);
					// If the operand yields nothing, the default value of its resulting type
					// serves as the reference. Wrapping segments are unwrapped, so values are
					// compared directly.
					IElement ref = !evaluated.isEmpty() ? evaluated.get(0) : (IElement)path.getResultingType().getDefaultValue();
					if (ref instanceof EvaluationResultSegment)
						ref = ((EvaluationResultSegment)ref).getElement();

					List<IElement> list = new ArrayList<IElement>();
					// Pass 0 starts from every element of the parent's type. Later passes copy the
					// previous matches and clear results, so that results holds only this pass's
					// matches.
					if (i == 0)
					{	for (TypedElement te : ctx.getTypeManager(td).getElements())
							list.add(te);
					}
					else
					{	list.addAll(results);
						results.clear();
					}
					for (IElement element : list)
					{	evaluated = Evaluator.evaluateElement(element, path, ctx);
						IElement value = !evaluated.isEmpty() ? evaluated.get(0)  : (IElement)path.getResultingType().getDefaultValue();
						if (value instanceof EvaluationResultSegment)
							value = ((EvaluationResultSegment)value).getElement();

						// Two missing values count as a match. No check excludes the parent's own
						// element, so it can appear among its siblings. For example, with operands
						// dept and floor, pass 0 keeps every element with the parent's dept, and
						// pass 1 keeps those of them on the parent's floor.
						if ((ref == null && value == null) || (ref != null && ref.equals(value)))
						{	if (i < operands.size() - 1)
								results.add(element);
							else
								results.add(new EvaluationResultSegment(parent, this, element));
						}
					}
				}
				catch (Exception e)
				{   results.clear();
				}
			}
		}
		return results;
	}
}
