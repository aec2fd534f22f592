/*
 * Base for functions that yield dates; the segment type is the base date type, and the segment
 * reports itself both as a date segment and as a numeric one.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

/**
 * Function that results in a date element.
 */
public abstract class AbstractDateFunction extends Function
{
	public AbstractDateFunction(Functions token)
	{
		super(token);
	}
	
	@Override
	public TypeDefinition getSegmentType()
	{
		return BaseTypeFactory.getDateType();
	}
	
	@Override
	public boolean isNumericSegment()
	{
		return true;
	}
	
	@Override
	public boolean isDateSegment()
	{
		return true;
	}
}
