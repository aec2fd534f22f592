/*
 * Builds a lexer whose rule set equals the base lexer's, except that the name rule is swapped for
 * ImportNameRule so short letter names and HIER become column tokens; column token text is
 * upper-cased before partitioning.
 */
package de.evbenia.importing.ruleparsing.process;

import de.evbenia.importing.ruleparsing.entities.ColumnToken;
import de.evbenia.importing.ruleparsing.entities.ImportNameRule;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.lexer.AbstractRule;
import de.evbenia.model.ruleparsing.entities.lexer.NameRule;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ruleparsing.process.Lexer;

public class ImportLexer extends Lexer
{
	/**
	 * Constructor
	 */
	public ImportLexer()
	{
		initiateRules();
	}

	private void initiateRules()
	{
		rules = new AbstractRule[fRules.length];
		// Only rules whose class is NameRule or one of its supertypes are replaced; all others are
		// shared as they are.
		for ( int c=0; c<fRules.length; c++ ) {
			// tweak the name rule with data import extensions
			if ( fRules[c].getClass().isAssignableFrom( NameRule.class ) )
				rules[c] = new ImportNameRule( "([.,)]!=<>\"|&+-*/\r\n" );
			else
				rules[c] = fRules[c];
		}
	}

	private AbstractRule[] rules;

	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.ruleparsing.process.Lexer#getRules()
	 */
	protected AbstractRule[] getRules()
	{
		return rules;
	}


	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.ruleparsing.process.Lexer#getRulePartition(de.evbenia.model.ruleparsing.entities.constants.ITokens, java.lang.String)
	 */
	@Override
	public RulePartition getRulePartition( final ITokens aToken, String text )
	{
		// Upper-casing makes b and B reach the base partition as the same column text.
		if ( aToken instanceof ColumnToken )
			text = text.toUpperCase();

		return super.getRulePartition( aToken, text );
	}


}
