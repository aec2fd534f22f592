/*
 * Checks that a CommandWithParams chain goes on to its next command when its first command has no
 * job class and is run by a handler registered with CommandDistributor.
 */
package de.evbenia.core.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.jobs.FXRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandWithParamsTest {

	static final List<String> ran = new ArrayList<>();

	public static class CloseJob extends Job {
		@Override
		public void execute(JobContext ctx) {
			ran.add("close");
		}
	}

	/** "open view|close": open view is run by its handler, then the close job runs. */
	@Test
	void stepAfterACommandRunByItsHandlerRuns() {
		// FXRunner is marked as server and started, so the commands run on the calling thread, as
		// the assertion right after execute needs.
		FXRunner.isServer = true;
		FXRunner.setStarted(true);
		// A command created from a name only; it runs through the handler added below.
		CommandType openView = new CommandType("open view");
		CommandDistributor.addHandler(new CommandHandler(this, openView) {
			@Override
			public void execute(ActivityContext ctx) {
				ran.add("open view");
			}
		});
		CommandWithParams sequence = new CommandWithParams(null, openView, null);
		// The next command wraps CloseJob by its class and must run after the handler returns.
		sequence.setNextCommand(new CommandWithParams(null, new CommandType(CloseJob.class), null));

		sequence.execute(new JobContext(null));
		assertEquals(List.of("open view", "close"), ran);
	}
}
