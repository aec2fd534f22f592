/*
 * Enables a command while an object expression is non-null (exists true) or null (exists false).
 */
package de.evbenia.core.commands;

import java.util.function.Supplier;

import javafx.beans.binding.ObjectExpression;

public class ExistenceCommandType extends ConditionalCommandType
{
	public ExistenceCommandType(Class<? extends Job> clazz, Supplier<ObjectExpression<?>> areaProvider, boolean exists)
	{
		this(clazz, areaProvider, exists, false);
	}
	
	public ExistenceCommandType(Class<? extends Job> clazz, Supplier<ObjectExpression<?>> areaProvider, boolean exists, boolean queued)
	{
		// The supplier is called once here, so every context shares that single expression.
		super(clazz, exists ? areaProvider.get().isNotNull() : areaProvider.get().isNull(), queued);
	}
}
