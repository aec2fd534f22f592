package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.process.Lexer;

/**
 * A lexer rule. Reads characters from the {@link Lexer} and returns its token if they match,
 * otherwise {@link de.evbenia.model.ruleparsing.entities.constants.Tokens#UNDEFINED} with the
 * lexer position unchanged.
 */
public abstract class AbstractRule {

	/**
	 * Token returned on a match.
	 */
	protected final ITokens token;

	public AbstractRule(ITokens token) {
		this.token = token;
	}

	/**
	 * Evaluates the rule at the current lexer position.
	 * 
	 * @param scanner		the lexer
	 * @return				the token or UNDEFINED
	 */
	public ITokens evaluate(Lexer scanner) {
		return evaluate(scanner, false);
	}

	/**
	 * Evaluates the rule at the current lexer position.
	 * 
	 * @param scanner		the lexer
	 * @param resume		true if the token counts as already started
	 * @return				the token or UNDEFINED
	 */
	public abstract ITokens evaluate(Lexer scanner, boolean resume);
}
