package de.evbenia.core.commands;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.notification.Notifier;

/**
 * Runs a {@link CommandType} that has no job class: registered at the {@link CommandDistributor},
 * it executes the command for its owner.
 */
public abstract class CommandHandler {

	/** The object the handler acts for. */
	public final Object owner;
	/** The command handled. */
	public final CommandType command;
	/**
	 * Several handlers of the command may be registered (e.g. one per open pane), and all of them
	 * run; otherwise a newly registered handler replaces the previous one.
	 */
	public final boolean shared;
	private boolean enabled = true;

	public CommandHandler(Object owner, CommandType command) {
		this(owner, command, false);
	}

	public CommandHandler(Object owner, CommandType command, boolean shared) {
		this.owner = owner;
		this.command = command;
		this.shared = shared;
	}

	public abstract void execute(ActivityContext ctx);

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Throws an IllegalArgumentException unless the context's primary element is of the given type.
	 */
	protected void checkInputType(ActivityContext ctx, Class<?> type) {
		if (ctx == null || !type.isInstance(ctx.primaryElement))
			throw new IllegalArgumentException(command + " needs a " + type.getSimpleName() + ", got "
					+ (ctx == null ? null : ctx.primaryElement));
	}

	/**
	 * Removes the listeners registered with this handler as owner.
	 */
	public void dispose() {
		Notifier.removeListener(this);
	}
}
