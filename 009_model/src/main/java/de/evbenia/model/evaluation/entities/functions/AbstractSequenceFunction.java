/*
 * Push-through function that takes no operands: it never names a first operand, so its types come
 * from the base type and the parent, and checkOperandType rejects an operand at any index with a
 * not-allowed-parameters error.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

/**
 * Functions that do not accept any operand.
 */
public abstract class AbstractSequenceFunction extends AbstractPushThroughFunction
{
	public AbstractSequenceFunction(Functions token)
	{
		super(token);
	}
	
	@Override
	protected IOperand getFirstOperandIfApplicable()
	{
		return null;
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException
	{
		throw new ValidationFailedException(ValidationError.NOT_ALLOWED_PARAMETERS,true);
	}
	
}
