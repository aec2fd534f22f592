package de.evbenia.importing.ruleparsing.process;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ruleparsing.process.Parser;

/**
 * <p>
 * ImportNavRuleManager to cover the expression evaluation in the import
 * mapper context to do and check specific parts (HIER) that have special
 * meaning during the import only.
 *
 */
public class ImportNavRuleManager extends NavRuleManager
{
	/**
	 * Constructor
	 *
	 * @param aContext  context to create this object in
	 * @param aObjectType  type of this object
	 */
	public ImportNavRuleManager( final TypeDefinition aObjectType, final ValidationContext aContext )
	{
		// The context is set first, then the base type, which getParser passes on.
		this( aContext );

		setBaseType( aObjectType );
	}

	/**
	 * Constructor
	 *
	 * @param aContext  extended validation context, with eventually specific (import)
	 */
	public ImportNavRuleManager( final ValidationContext aContext )
	{
		super( aContext );
	}

	/**
	 *
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.ruleparsing.process.NavRuleManager#getParser()
	 */
	protected Parser getParser()
	{
		final ValidationContext ctx = getContext();
		// Without a context there is no parser; otherwise the import parser supplies the
		// column-aware lexer.
		return ctx != null ? new ImportParser( ctx, getBaseType() ) : null;
	}
}
