package de.evbenia.importing.ruleparsing.entities;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.lexer.NameRule;
import de.evbenia.model.ruleparsing.process.Lexer;

public class ImportNameRule extends NameRule
{
	/**
	 * One shared instance serves every match, since the token holds no state.
	 */
	private final static ColumnToken columnToken = new ColumnToken();

	/**
	 * Constructor
	 *
	 * @param endChars  end characters
	 */
	public ImportNameRule( final String endChars )
	{
		super( endChars, Tokens.NAME );
	}

	/**
	 *
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.ruleparsing.entities.lexer.NameRule#evaluate(de.evbenia.model.ruleparsing.process.Lexer, boolean)
	 */
	@Override
	public synchronized ITokens evaluate( final Lexer scanner, final boolean skip )
	{
		final ITokens nameToken = super.evaluate( scanner, skip );
		// Only plain names are reconsidered; every other token from the base rule passes through.
		if ( nameToken != Tokens.NAME )
			return nameToken;

		// just for HIER token in import documents during construction with specific data (after extraction)
		if ( ColumnToken.HIER.equals( fBuffer.toString().toUpperCase() ) ) {
			// The buffer is rewritten in upper case so the case-sensitive HIER checks in
			// ColumnSegment match, e.g. "hier" becomes "HIER".
			fBuffer.setLength( 0 );
			fBuffer.append( ColumnToken.HIER );
			return columnToken;
		}

		// if the name has no more than 3 character, in modification of the base dse token (which checks the evaluation context,
		// if there are any object, data attr or rel attr names with such a short name)
		int maxColChar = 3;
		// One to three letters make a column reference, e.g. "AB"; "ABCD" or "A1" stay ordinary
		// names.
		for ( final char chr : fBuffer.toString().toCharArray() ) {
			if ( maxColChar-- <= 0 || !Character.isLetter( chr ) )
				return nameToken;
		}

		return columnToken;
	}
}
