/*
 * Base for functions that yield booleans; the segment type is fixed to the base boolean type, and
 * the segment reports itself as boolean whatever its operands are.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

/**
 * Functions that result in boolean values.
 */
public abstract class AbstractBooleanFunction extends Function
{
	public AbstractBooleanFunction(Functions token)
	{
		super(token);
	}
	
	@Override
	public TypeDefinition getSegmentType()
	{
		return BaseTypeFactory.getBooleanType();
	}
	
	@Override
	public boolean isBooleanSegment()
	{
		return true;
	}
	
}
