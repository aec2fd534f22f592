/*
 * A command type whose enablement is computed by a function of the context and one element. For an
 * IListeningJobContext, a focus listener recomputes enablement on each change and is kept until
 * releaseContext. For any other context, it is computed once from the primary element.
 */
package de.evbenia.core.commands;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javafx.beans.value.ChangeListener;

public class ListeningCommandType extends CommandType
{
	protected BiFunction<JobContext, Object, Boolean> enablement;

	/**
	 * Static, so it is shared by all instances and keyed only by the context.
	 */
	private static Map<JobContext, ChangeListener<Object>> listeners = new HashMap<>();
	
	public ListeningCommandType(Class<? extends Job> clazz, BiFunction<JobContext, Object, Boolean> enablement)
	{
		super(clazz);
		this.enablement = enablement;
	}
	
	@Override
	public void initializeContext(JobContext ctx)
	{
		if (ctx instanceof IListeningJobContext)
		{
			// Receives the newly focused element and passes it to the enablement function.
			ChangeListener<Object> listener = (observable, oldValue, element) -> setEnabled(ctx, element);
			((IListeningJobContext) ctx).addFocusListener(listener);
			listeners.put(ctx, listener);
		}
		else
			setEnabled(ctx, ctx.getPrimaryElement());
	}
	
	@Override
	public void releaseContext(IListeningJobContext ctx)
	{
		// Requires an earlier initializeContext for this context so that a stored listener exists
		// to detach.
		ChangeListener<Object> listener = listeners.remove((JobContext) ctx);
		ctx.removeFocusListener(listener);
	}
	
	private void setEnabled(JobContext ctx, Object prim)
	{
		ctx.setEnabled(enablement.apply(ctx, prim));
	}
}
