package de.evbenia.importing.ruleparsing.process;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.process.Analyzer;

public class ImportAnalyser extends Analyzer
{
	/**
	 * static analysis method that checks types and visibility of reachable dse syntax items
	 */
	public static void analyze( final RuleChain aChain, final ValidationContext ctx, final TypeDefinition baseTd )
	{
		// A null chain is skipped without any analysis.
		if ( aChain == null )
			return;

		// Analysis starts at the chain's root operation and checks it against baseTd.
		analyzeOperation( aChain.operation, ctx, null, null, baseTd );
	}
}
