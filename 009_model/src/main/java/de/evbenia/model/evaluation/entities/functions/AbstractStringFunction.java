/*
 * Base for functions that yield strings; only the segment type is fixed, to the base string type,
 * while the other type checks keep their inherited behaviour.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

/**
 * Function that results in a string element.
 */
public abstract class AbstractStringFunction extends Function
{
	public AbstractStringFunction(Functions token)
	{
		super(token);
	}

	@Override
	public TypeDefinition getSegmentType()
	{
		return BaseTypeFactory.getStringType();
	}
}
