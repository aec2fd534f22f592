package de.evbenia.core.commands;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.evbenia.core.jobs.FXRunner;

import org.junit.jupiter.api.Test;

class CommandTypeTest {

	/** Its first instance cannot be created, as when a resource it needs is not there yet. */
	public static class FailsOnceJob extends Job {
		static int created;

		public FailsOnceJob() {
			if (created++ == 0)
				throw new IllegalStateException("not ready");
		}
	}

	@Test
	void commandRunsAgainAfterItsJobCouldNotBeCreated() {
		FXRunner.isServer = true;
		FXRunner.setStarted(true);
		CommandType cmd = new CommandType(FailsOnceJob.class);
		assertNull(cmd.execute(null));
		assertNotNull(cmd.execute(null));
	}
}
