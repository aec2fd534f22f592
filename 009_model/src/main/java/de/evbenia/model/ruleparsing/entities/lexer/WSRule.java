/*
 * Consumes a run of spaces and tabs, but not line breaks, collecting them in fBuffer and returning
 * the token; if the first character is not a space or tab it is pushed back and UNDEFINED
 * returned.
 */
package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

public class WSRule extends AbstractRule {
	protected StringBuffer fBuffer;

	
	public WSRule(Tokens token) {
		super(token);
	}
	
	@Override
	public ITokens evaluate(Lexer scanner, boolean resume) {
		fBuffer= new StringBuffer();
		int c= scanner.read();
		if (isWhitespace((char)c)) {
			do {
				fBuffer.append((char)c);
				c= scanner.read();
			} while (isWhitespace((char)c));
			// Pushes back the first non-blank character that ended the run.
			scanner.unread();
			return token;
		}
		scanner.unread();
		return Tokens.UNDEFINED;
	}
	
	
	protected boolean isWhitespace(char c) {
		if (c == ' ' || c == '\t') 
			return true;
		return false;
	}
}
