package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates the first parameter as a condition for each input element. If any
 * of the resulting values is true, the results of the second parameter are
 * given back, otherwise those of the third one. Without input elements, the
 * condition is evaluated once for each resulting value.
 */
public class MapFunction extends IfFunction {

	public MapFunction(Functions token) {
		super(token);
	}
	
	@Override
	public List<IElement> evaluateFunction (List<IElement> elements, EvaluationContext ctx)
			throws EvaluationException
	{
		List<IElement> results = new ArrayList<>();
		
		if (!operands.isEmpty())
		{
			IOperand cOperand = operands.get(0);
			
			// A missing condition operand is a rule problem, not an empty result.
			if (cOperand == null)
				throw new EvaluationException(EvaluationMessage.RuleProblem);
			
			// Without input, every single condition value picks a branch, so a branch can be
			// evaluated and added several times. For example, conditions [true, true] add the
			// second operand's results twice.
			if (elements.isEmpty())
			{
				List<IElement> list = new ArrayList<IElement>();
				
				List<IElement> conditions = cOperand.evaluate(list, ctx);
		
				for (IElement value : conditions)
					if (value.getBooleanValue())
					{
						// A missing branch operand adds nothing.
						if (operands.size() > 1 && operands.get(1) != null)
						{
							results.addAll(operands.get(1).evaluate(list, ctx));
						}
					}
					else
					{
						if (operands.size() > 2 && operands.get(2) != null)
						{
							results.addAll(operands.get(2).evaluate(list, ctx));
						}
					}
			}
			else
			{
				for (IElement element : elements)
				{			
					List<IElement> list = new ArrayList<IElement>();
					list.add(element);
					
					List<IElement> conditions = cOperand.evaluate(list, ctx);
					
					// An element whose condition yields no values adds nothing, not even the third
					// operand.
					if (!conditions.isEmpty())
					{
						boolean isTrue = false;
						
						// Any true value selects the second operand. For example, [false, true]
						// counts as true.
						for (IElement value : conditions)
							isTrue |= value.getBooleanValue();
						
						if (isTrue)
						{
							
							if (operands.size() > 1 && operands.get(1) != null)
							{
								results.addAll(operands.get(1).evaluate(list, ctx));
							}
						}
						else
						{						
							if (operands.size() > 2 && operands.get(2) != null)
							{
								results.addAll(operands.get(2).evaluate(list, ctx));
							}
						}
					}
				}
			}
		}
		
		return results;
	}
}
