package de.evbenia.core.ui.animation;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs an {@link Action} in steps of about 20 milliseconds on a background thread. Starting
 * another action ends the running one.
 */
public class Animation {

	/** Time between two steps in milliseconds */
	public static final long STEP_TIME = 20;

	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Figure animation");
		t.setDaemon(true);
		return t;
	});

	private ScheduledFuture<?> running;
	private Action current;

	/**
	 * Starts the action after its delay.
	 */
	public synchronized void start(Action action) {
		stop();
		current = action;
		long[] start = new long[1];
		running = timer.scheduleAtFixedRate(() -> {
			long now = System.currentTimeMillis();
			if (start[0] == 0)
				start[0] = now;
			long elapsed = now - start[0];
			long duration = Math.max(1, action.duration);
			long velocity = Math.max(0, 1000 - 1000 * elapsed / duration);
			boolean more;
			try {
				more = action.step(velocity, elapsed) && elapsed < duration;
			} catch (RuntimeException e) {
				e.printStackTrace();
				more = false;
			}
			if (!more)
				finish(action);
		}, Math.max(0, action.delay), STEP_TIME, TimeUnit.MILLISECONDS);
	}

	/**
	 * Ends the running action, which is told it has finished.
	 */
	public synchronized void stop() {
		if (current != null)
			finish(current);
	}

	public synchronized boolean isRunning() {
		return current != null;
	}

	private synchronized void finish(Action action) {
		if (current != action)
			return;
		running.cancel(false);
		current = null;
		action.finished();
	}
}
