/*
 * Checks that two services found through the service file start by ascending priority level and
 * stop in reverse order. It also checks that the first non-zero stop code is returned.
 * stopServices is called instead of stop, so System.exit does not end the test JVM.
 */
package de.evbenia.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MainTest {

	/**
	 * Static, because ServiceLoader creates the service instances itself.
	 */
	static final List<String> calls = new ArrayList<>();

	/** Registered in META-INF/services; starts late and asks for a restart. */
	public static class LateService implements IStartupService {
		@Override
		public double getPriorityLevel() {
			return 5;
		}

		@Override
		public boolean start(String[] args) {
			calls.add("start late " + args[0]);
			return false;
		}

		@Override
		public int stop() {
			calls.add("stop late");
			return Main.EXIT_RESTART;
		}
	}

	/** Registered in META-INF/services before LateService, but starts first. */
	public static class EarlyService implements IStartupService {
		@Override
		public double getPriorityLevel() {
			return 1;
		}

		@Override
		public boolean start(String[] args) {
			calls.add("start early " + args[0]);
			return false;
		}

		@Override
		public int stop() {
			calls.add("stop early");
			return 0;
		}
	}

	@Test
	void startsServicesByPriorityAndStopsThemInReverse() throws Exception {
		Main main = Main.getDefault();
		// Both services return false from start, so start reports that nothing keeps the
		// application running.
		assertFalse(main.start(new String[] { "repo" }));
		// The late service stops first and returns 23. The early service's 0 comes later and does
		// not replace it.
		assertEquals(Main.EXIT_RESTART, main.stopServices());
		assertEquals(List.of("start early repo", "start late repo", "stop late", "stop early"), calls);
	}
}
