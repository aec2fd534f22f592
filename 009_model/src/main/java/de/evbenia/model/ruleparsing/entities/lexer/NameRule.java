/*
 * Scans a run of characters until one of the configured end characters and returns the token if
 * anything was consumed, else rewinds and returns UNDEFINED. Per-call state lives in instance
 * fields, which is why evaluate is synchronized. Subclasses adjust the scan through the reset,
 * isValidChar, isEndChar and trim hooks.
 */
package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

public class NameRule extends AbstractRule {
	
	// Whitespace und Zeilenvorschub
	private final static String WS = " \t\n\r";
	
	
	protected boolean started;
	protected StringBuffer fBuffer;
	protected boolean includeEndChar;
	
	private final String endChars;
	
	
	public NameRule(String endChars, ITokens token) {
		super(token);
		this.endChars = endChars;
	}

	@Override
	public synchronized ITokens evaluate(Lexer scanner, boolean resume) {
		fBuffer = new StringBuffer();
		// With resume true the scan counts as already started, so leading whitespace and end
		// characters are not rejected as the first character.
		started = resume;
		reset();

		char c;
		// '\uffff' marks the end of the input
		while ((c = scanner.read()) != '\uffff') {
			if (!started && isWhiteSpace(c)) {// no leading white space allowed
				scanner.unread();
				return Tokens.UNDEFINED;
			}
			if (started && isEndChar(c)) {
				if (includeEndChar)
					fBuffer.append(c);
				else
					scanner.unread();
				break;
			}
			// In this class isValidChar is the inverse of isEndChar, so this only triggers before
			// anything was read, e.g. endChars "(" with input "(x" ends in a rewind.
			if (!isValidChar(c)) {
				started = false;
				scanner.unread();
				break;
			}
			started = true;
			fBuffer.append(c);
		}
		// The end marker is pushed back so later reads still see it.
		if (c == '\uffff')
			scanner.unread();
		
		if (started) {
			trim(scanner);
			return token;
		} else {
			rewind(scanner);
			return Tokens.UNDEFINED;
		}
	}

	protected void trim(Lexer scanner) {
		
		// trim trailing whitespaces
		for (int i= 0; i < (fBuffer.length() - fBuffer.toString().trim().length()); i++) {
			scanner.unread();
		}
		fBuffer.setLength(fBuffer.toString().trim().length());
		
		// Strip off stuff that is not part of an identifier/function
		String name = fBuffer.toString();
		int pos1 = name.indexOf(" ");
		if (pos1 < 0) 
			return;
		// Only the word right after the first space is tested; e.g. "foo 12" pushes back " 12" and
		// keeps "foo", while "foo bar" stays whole.
		int pos2 = name.indexOf(" ", pos1 + 1);
		if (pos2 < 0) 
			pos2 = name.length();
		String part = name.substring(pos1, pos2).trim();
		try {
			Integer.parseInt(part);
		} catch (NumberFormatException e) {
			// Part is no number -> Its a Valid name/function
			return;
		}
			
		// Number as part found
		for (int i = pos1; i < name.length(); i++)
			scanner.unread();
		fBuffer.setLength(pos1);
	}

	protected void rewind(Lexer scanner) {
		scanner.rewind();	
		fBuffer.setLength(0);
	}
	
	protected void reset() {}

	protected boolean isWhiteSpace(int c) {
		if (WS.indexOf(c) >= 0) 
			return true;
		return false;
	}

	protected boolean isValidChar(char c) {
		if (endChars.indexOf(c) < 0) 
			return true;
		return false;
	}

	protected boolean isEndChar(int c) {
		if (endChars.indexOf(c) >= 0)
			return true;
		return false;
	}
	
}
