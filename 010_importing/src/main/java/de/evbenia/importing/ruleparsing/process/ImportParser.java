package de.evbenia.importing.ruleparsing.process;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ruleparsing.process.Parser;

import java.util.List;

public class ImportParser extends Parser
{
	/**
	 * Constructor
	 *
	 * @param aContext
	 * @param aBaseTd
	 */
	public ImportParser( final ValidationContext aContext, final TypeDefinition aBaseTd )
	{
		super( aContext, aBaseTd );

		// Must follow super, replacing its lexer so column references and HIER are recognised.
		setLexer( new ImportLexer() );
	}

	/**
	 * constructs a rule from a list of lexemes
	 *
	 * @param aLexemes
	 * @return  RuleChain entry of first operation
	 */
	protected RuleChain parse( final List<RulePartition> aLexemes )
	{
		RuleChain cs = parsePhase1And2( aLexemes );

		// The import analyser runs right after both parse phases; a null chain is returned
		// unanalysed.
		ImportAnalyser.analyze( cs, ctx, baseTd );
		return cs;
	}
}
