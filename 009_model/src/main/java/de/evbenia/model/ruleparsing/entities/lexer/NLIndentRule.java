/*
 * Recognizes a single line break, "\r\n", a lone "\r" or "\n", and returns the rule's token;
 * otherwise the character is pushed back and UNDEFINED returned.
 */
package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

public class NLIndentRule extends AbstractRule {

	public NLIndentRule(Tokens token) {
		super(token);
	}

	@Override 
	public ITokens evaluate(Lexer scanner, boolean resume) {
		int c= scanner.read();
		if (c == '\r') {
			c= scanner.read();
			// For a lone "\r" the following character is pushed back so it stays unconsumed.
			if (c != '\n') 
				scanner.unread();			
			return token;
		} else if (c == '\n') {
			return token;
		}
		scanner.unread();
		return Tokens.UNDEFINED;
	}
}
