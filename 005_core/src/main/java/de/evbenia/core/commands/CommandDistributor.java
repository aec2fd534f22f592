package de.evbenia.core.commands;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands commands without job class to the {@link CommandHandler}s registered for them.
 */
public class CommandDistributor {

	private static final List<CommandHandler> handlers = new ArrayList<CommandHandler>();

	private CommandDistributor() {
	}

	/**
	 * Registers the handler. Unless it is shared, it replaces the handlers registered for the same
	 * command before.
	 */
	public static synchronized void addHandler(CommandHandler handler) {
		if (!handler.shared)
			handlers.removeIf(h -> h.command == handler.command);
		handlers.add(handler);
	}

	/**
	 * Removes the given handler, or all handlers owned by the given object.
	 */
	public static synchronized void removeHandler(Object handlerOrOwner) {
		handlers.removeIf(h -> h == handlerOrOwner || h.owner == handlerOrOwner);
	}

	/**
	 * Runs the enabled handlers of the command on the FX thread.
	 *
	 * @param wait whether to wait for them (on the FX thread they run at once)
	 * @return whether an enabled handler was found
	 */
	public static boolean handleCommand(CommandType cmd, ActivityContext ctx, boolean wait) {
		List<CommandHandler> toRun = new ArrayList<CommandHandler>();
		synchronized (CommandDistributor.class) {
			for (CommandHandler h : handlers)
				if (h.command == cmd && h.isEnabled())
					toRun.add(h);
		}
		if (toRun.isEmpty()) {
			Logger.logInternalError(CommandDistributor.class, "no enabled handler for " + cmd, null);
			return false;
		}
		FXRunner.run(() -> {
			for (CommandHandler h : toRun)
				h.execute(ctx);
		}, wait, false);
		return true;
	}
}
