package de.evbenia.core.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;

/**
 * Prints a status line to the console. This job can have a forwarding command. 
 *
 */
public class TestJob extends Job {
	public static final CommandType COMMAND = new CommandType(TestJob.class);

	/**
	 * This job only prints. A null context prints an empty class name and "null" as the anchor.
	 */
	@Override
	public synchronized void execute(JobContext ctx) {
		System.out.println("Hallo TestJob "+ (ctx != null ? ctx.getClass().getSimpleName() : "")+" anchor: " +
				(ctx != null ?ctx.getAnchor(): "null"));
	}
}
