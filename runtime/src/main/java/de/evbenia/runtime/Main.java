package de.evbenia.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Starts the application: loads every {@link IStartupService}, starts them by priority level and, on {@link #stop()},
 * stops them in reverse order and ends the process with the code they return.
 */
public class Main {

	/** The exit code that asks the start script for a restart. */
	public static final int EXIT_RESTART = 23;

	private static Main singleton;

	private final List<IStartupService> services = new ArrayList<>();

	private Main() {
	}

	public static Main getDefault() {
		if (singleton == null) {
			singleton = new Main();
		}
		return singleton;
	}

	public static void main(String[] args) throws Exception {
		Main main = getDefault();
		if (main.start(args)) {
			// The services run on threads of their own (the user interface on a daemon thread), so the
			// process is kept alive until stop() ends it.
			synchronized (main) {
				main.wait();
			}
		}
		main.stop();
	}

	/**
	 * Loads and starts the startup services in the order of their priority level.
	 *
	 * @return true iff one of them keeps the application running
	 */
	public boolean start(String[] args) throws Exception {
		ServiceLoader.load(IStartupService.class).forEach(services::add);
		services.sort(Comparator.comparingDouble(IStartupService::getPriorityLevel));
		boolean running = false;
		for (IStartupService service : services) {
			running |= service.start(args);
		}
		return running;
	}

	/**
	 * Stops the startup services in reverse order and exits with the first non-zero code they return.
	 */
	public void stop() {
		System.exit(stopServices());
	}

	int stopServices() {
		int exitCode = 0;
		for (int i = services.size() - 1; i >= 0; i--) {
			try {
				int code = services.get(i).stop();
				if (exitCode == 0) {
					exitCode = code;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (exitCode == 0) {
					exitCode = 1;
				}
			}
		}
		services.clear();
		return exitCode;
	}
}
