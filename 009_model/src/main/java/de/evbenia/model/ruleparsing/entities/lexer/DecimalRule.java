package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

/**
 * A decimal number: digits, a '.' and at least one more digit, e.g. "3.25". "1..5" is no decimal,
 * so ranges of integers are kept.
 */
public class DecimalRule extends NameRule {

	public DecimalRule(String endChars, ITokens token) {
		super(endChars, token);
	}

	@Override
	public synchronized ITokens evaluate(Lexer scanner, boolean resume) {
		fBuffer = new StringBuffer();
		reset();

		if (readDigits(scanner) > 0 && scanner.read() == '.') {
			fBuffer.append('.');
			if (readDigits(scanner) > 0)
				return token;
		}
		rewind(scanner);
		return Tokens.UNDEFINED;
	}

	/**
	 * Reads digits into the buffer; the first other character is pushed back.
	 * 
	 * @param scanner		the lexer
	 * @return				number of digits read
	 */
	private int readDigits(Lexer scanner) {
		int count = 0;
		char c;
		while (Character.isDigit(c = scanner.read())) {
			fBuffer.append(c);
			count++;
		}
		scanner.unread();
		return count;
	}
}
