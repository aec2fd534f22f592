package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

/**
 * Matches the fixed string of a token, e.g. "&gt;=" or "true". A string ending with a letter
 * (a keyword) must not be followed by a letter or digit, so "trueValue" stays a name.
 */
public class StringRule extends AbstractRule {

	public StringRule(Tokens token) {
		super(token);
	}

	@Override
	public ITokens evaluate(Lexer scanner, boolean resume) {
		String text = token.getText();
		if (text.isEmpty())
			return Tokens.UNDEFINED;

		for (int i = 0; i < text.length(); i++) {
			if (scanner.read() != text.charAt(i)) {
				scanner.rewind();
				return Tokens.UNDEFINED;
			}
		}
		// keywords end at a character that cannot be part of a name
		if (Character.isLetter(text.charAt(text.length() - 1))) {
			char c = scanner.read();
			scanner.unread();
			if (c != Lexer.EOF && Character.isLetterOrDigit(c)) {
				scanner.rewind();
				return Tokens.UNDEFINED;
			}
		}
		return token;
	}
}
