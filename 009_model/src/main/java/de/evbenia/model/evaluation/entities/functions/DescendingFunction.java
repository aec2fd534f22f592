package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.ruleparsing.entities.constants.Functions;

/**
 * Orders a list in descending order.
 */
public class DescendingFunction extends AscendingFunction
{
	public DescendingFunction(Functions token)
	{
		super(token);
	}

	/**
	 * The sign of each comparison is reversed, so the largest element comes first.
	 */
	@Override
	protected int adaptResult(int result)
	{
		return -result;
	}
}
