package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

/**
 * A function name followed by its opening bracket, e.g. "sum(" or "max (". The bracket belongs
 * to the token; the parser cuts it off to get the name.
 */
public class FunctionRule extends NameRule {

	public FunctionRule(String endChars, ITokens token) {
		super(endChars, token);
		includeEndChar = true;
	}

	@Override
	public synchronized ITokens evaluate(Lexer scanner, boolean resume) {
		ITokens result = super.evaluate(scanner, resume);
		if (result == token && fBuffer.length() > 1 && fBuffer.charAt(fBuffer.length() - 1) == '(')
			return token;
		if (result == token)
			rewind(scanner);
		return Tokens.UNDEFINED;
	}

	/**
	 * The text ends with the bracket, so nothing is trimmed.
	 */
	@Override
	protected void trim(Lexer scanner) {}
}
