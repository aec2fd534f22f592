package de.evbenia.core.commands;

import de.evbenia.core.contributions.ContributionWithCommands;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/** A CommandWithParams holds a command, its parameters and the next command of its execution sequence.
 *
 */
public class CommandWithParams
{
	/**
	 * Package-visible so CommandManager can reach the owning contribution.
	 */
	ContributionWithCommands contrib;

	public final ObjectProperty<CommandType> cmd = new SimpleObjectProperty<CommandType>();
	public String params;

	/** Next command in a sequence of commands. */
	private CommandWithParams next;

	public CommandWithParams(ContributionWithCommands contrib, CommandType command, String params)
	{
		this.contrib = contrib;
		setCommand(command);
		this.params = params;
	}

	public CommandType getCommand()
	{
		return cmd.get();
	}

	public void setCommand(CommandType cmd)
	{
		this.cmd.set(cmd);
	}

	public String getCommandId()
	{
		return contrib != null ? contrib.commandId : "";
	}

	public CommandWithParams getNextCommand()
	{
		return next;
	}

	public void setNextCommand(CommandWithParams cwp)
	{
		next = cwp;
	}

	/**
	 * @see CommandType#initializeContext(JobContext, List)
	 * @param ctx
	 */
	public void initializeContext(JobContext ctx)
	{
		// Each step gets its own params on the context before initialization. Steps without a
		// command are skipped and do not appear in chain.
		List<CommandType> chain = new ArrayList<>();
		for (CommandWithParams stepper = this; stepper != null; stepper = stepper.getNextCommand())
		{
			CommandType cmd = stepper.getCommand();
			if (cmd != null)
			{
				ctx.params = stepper.params;
				cmd.initializeContext(ctx, chain);
				chain.add(cmd);
			}
		}
	}

	/**
	 * @see CommandType#releaseContext(IListeningJobContext)
	 * @param ctx
	 */
	public void releaseContext(IListeningJobContext ctx)
	{
		for (CommandWithParams stepper = this; stepper != null; stepper = stepper.getNextCommand())
		{
			CommandType cmd = stepper.getCommand();
			if (cmd != null)
				cmd.releaseContext(ctx);
		}
	}

	/**
	 * @see CommandType#execute(JobContext)
	 * @param ctx
	 */
	public void execute(JobContext ctx)
	{
		for (int i = 0; i < 2; ++i)
		{
			if (ctx.isEnabled())
			{
				// Run command sequence if the first command is admissible
				CommandType cmd;
				// The sequence advances only past non-queued commands. After a queued one the loop
				// stops, and its successor, stored in ctx.nextCmds, runs from the finish listener.
				// For example, in "a|b|c" with b queued, a and b run now and c runs when b's job
				// calls runNextCommand.
				for (CommandWithParams command = this; command != null;
						command = (command.next != null && !cmd.isQueued()) ? command.next : null)
				{
					cmd = command.getCommand();
					// An unresolved command ends the sequence silently.
					if (cmd == null)
						return;
					if (ctx != null)
					{
						if (command.next != null && cmd.isQueued())
							ctx.nextCmds = command.next;
						ctx.params = command.params;
					}
					// A step that is denied or already running stops the remaining steps. A command
					// without job class, run by its handlers, returns no job and the sequence goes on.
					if (cmd.execute(ctx) == null && cmd.clazz != null)
						break;
				}
				break;
			}
			else if (i == 0)
				initializeContext(ctx);
		}
	}

	@Override
	public String toString()
	{
		return "CWP(" + getCommandId() + ") - " + cmd.get();
	}
}
