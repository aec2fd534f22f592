package de.evbenia.runtime;

/**
 * A service that {@link Main} finds through ServiceLoader and starts, in the order of its priority level, before
 * anything else of the application runs.
 */
public interface IStartupService {

	/**
	 * Services with a lower level start first and stop last.
	 */
	double getPriorityLevel();

	/**
	 * @param args the command line arguments
	 * @return true iff this service keeps the application running (e.g. it opened the main window)
	 */
	boolean start(String[] args) throws Exception;

	/**
	 * @return the exit code that this service asks for, 0 for a normal end
	 */
	int stop() throws Exception;
}
