/*
 * Push-through function whose type questions are answered by its first operand only when the
 * function is absolute and has at least one operand; otherwise null is returned and the inherited
 * fallbacks apply.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

/**
 * Functions that can be absolute or relative.
 */
public abstract class AbstractListFunction extends AbstractPushThroughFunction
{
	public AbstractListFunction(Functions token)
	{
		super(token);
	}
	
	@Override
	protected IOperand getFirstOperandIfApplicable()
	{
		if (operands.isEmpty() || !isAbsolute())
			return null;
		else
			return operands.get(0);
	}

}
