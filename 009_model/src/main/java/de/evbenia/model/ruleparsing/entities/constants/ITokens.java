package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;

/**
 * A token the lexer can return for a part of a rule text. {@link Tokens} holds the tokens of the
 * rule language; other parts may add their own (e.g. column references of the data import).
 */
public interface ITokens {

	/**
	 * Creates the operand this token stands for.
	 * 
	 * @param name		text of the scanned partition
	 * @return			new operand or null if the token yields no operand
	 */
	public IOperand createOperand(String name);

	/**
	 * @return		the fixed string of the token or its name
	 */
	public String getText();

	/**
	 * @return		priority of the operation the token starts; may be null
	 */
	public OperationPriorities getPriority();

	/**
	 * @return		true if the token stands for an operand
	 */
	public boolean isOperand();

	/**
	 * @return		true if the token is an operator
	 */
	public boolean isOperator();

	/**
	 * @return		description of the token; may be null
	 */
	public II18nMsg getDesc();
}
