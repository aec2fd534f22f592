package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

/**
 * Each TextRule begins and ends with a double quote (") and can contain any character in between.
 * A double quote inside an element needs to be escaped with a leading backslash character (\").
 */
public class TextRule extends NameRule {
	private boolean escaped;

	public TextRule(Tokens elementToken) {
		// Empty end characters; the overrides below decide validity and termination instead.
		super("", elementToken);
		// The closing quote is kept in the buffer.
		includeEndChar= true;
	}
	
	
	@Override
	public synchronized ITokens evaluate(Lexer scanner, boolean resume) {
		int c= scanner.read();
		if (c == '"') {
			// The opening quote is consumed and resume is true, so leading spaces are kept and ""
			// gives an empty text token.
			return super.evaluate(scanner, true);
		}
		scanner.unread();
		return Tokens.UNDEFINED;
	}
	
	
	/**
	 * Check a character. 
	 *  <code>true</code> if it belongs to the TextRule.
	 * 
	 * @param c		character to check
	 * @return		true in any case but for unescaped quotes
	 */
	@Override
	protected boolean isValidChar(char c) {
		
		// A backslash sets escaped, and the next character is accepted whatever it is. NameRule
		// checks isEndChar before isValidChar, so \" does not end the text.
		if (c == '\\' && !escaped) {
			escaped= true;
			
		} else if (escaped) {
			escaped= false;
			return true;
		}
		if (c != '\"')
			return true;
		return false;
	}

	/**
	 * TextRule is finished, if a non-escaped double quote is found.
	 */
	@Override
	protected boolean isEndChar(int c) {
		if (c == '\"' && !escaped)
			return true;
		return false;
	}
	

	/**
	 * Do not trim text
	 */
	@Override
	protected void trim(Lexer scanner) {}
}
