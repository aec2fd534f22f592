/*
 * Marks a lexeme as a single-item column operand rather than an operator, and turns its text into
 * a ColumnSegment that reads one field of an imported row or, for HIER, the hierarchy value.
 */
package de.evbenia.importing.ruleparsing.entities;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;

public class ColumnToken implements ITokens
{
	/**
	 * Compared against the upper-cased name buffer by ImportNameRule, so any letter case of hier
	 * yields this token.
	 */
	public final static String HIER = "HIER";

	public ColumnToken()
	{
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.ruleparsing.entities.constants.ITokens#createOperand(java.lang.String)
	 */
	public IOperand createOperand( final String aName )
	{
		// The name is kept unchanged; ColumnSegment decides later whether it is HIER or can be
		// decoded to a column index.
		return new ColumnSegment( aName );
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.ruleparsing.entities.constants.ITokens#getText()
	 */
	public String getText()
	{
		return "COLUMN";
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.ruleparsing.entities.constants.ITokens#getPriority()
	 */
	public OperationPriorities getPriority()
	{
		return OperationPriorities.SINGLE_ITEM;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.ruleparsing.entities.constants.ITokens#isOperator()
	 */
	public boolean isOperator()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.ruleparsing.entities.constants.ITokens#isOperand()
	 */
	public boolean isOperand()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.ruleparsing.entities.constants.ITokens#getDesc()
	 */
	public II18nMsg getDesc()
	{
		return null;
	}
}
