package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;

/**
 * An integer number: digits up to the next end character or whitespace. Digits followed by other
 * characters ("5x") are no number.
 */
public class NumberRule extends NameRule {

	public NumberRule(String endChars, ITokens token) {
		super(endChars, token);
	}

	@Override
	protected boolean isValidChar(char c) {
		return Character.isDigit(c);
	}

	/**
	 * Whitespace ends a number, too.
	 */
	@Override
	protected boolean isEndChar(int c) {
		return super.isEndChar(c) || isWhiteSpace(c);
	}
}
