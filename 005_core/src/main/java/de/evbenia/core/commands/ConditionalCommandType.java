/*
 * A command type whose enablement comes from a boolean expression instead of the element manager.
 * The expression is either fixed at construction or built for each context by a provider function,
 * and it is added to the context's enabled binding. An optional furthermore hook runs after that.
 */
package de.evbenia.core.commands;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.binding.BooleanExpression;

public class ConditionalCommandType extends CommandType
{
	private BooleanExpression enablement;
	private Function<JobContext, BooleanExpression> enablementProvider;
	
	public Consumer<JobContext> furthermore;
	
	public ConditionalCommandType(Class<? extends Job> clazz, BooleanExpression enablement)
	{
		this(clazz, enablement, false);
	}

	public ConditionalCommandType(Class<? extends Job> clazz, BooleanExpression enablement, boolean queued)
	{
		super(clazz, queued);
		this.enablement = enablement;
	}
	
	public ConditionalCommandType(Class<? extends Job> clazz, Function<JobContext, BooleanExpression> enablementProvider)
	{
		// Passing a null fixed expression leaves the provider as the only source, so
		// initializeContext applies it to each context.
		this(clazz, null, false);
		this.enablementProvider = enablementProvider;
	}

	@Override
	public void initializeContext(JobContext ctx)
	{
		// With neither source set, this behaves like the base type and asks the element manager.
		if (enablement == null && enablementProvider == null)
			super.initializeContext(ctx);
		else
		{
			if (DEBUG)
			{
				// testing
				System.out.println(clazz.getSimpleName() + " initializing context " + ctx.hashCode());
				ctx.enabled.addListener((observable, was, is) -> 
					System.out.println(clazz.getSimpleName() + " enable " + is + " for ctx: " + ctx.hashCode()));
			}

			if (enablement != null)
				ctx.enabled.add(enablement);
			else if (enablementProvider != null)
				ctx.enabled.add(enablementProvider.apply(ctx));
		}
		// Runs in both branches, after enablement has been set up.
		if (furthermore != null)
			furthermore.accept(ctx);
	}
}
