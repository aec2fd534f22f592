package de.evbenia.core.services;

public interface IApplicationService {

	/**
	 * start may fail with any exception, while stop declares none.
	 */
	void start() throws Exception;

	void stop();

	/**
	 * @return <code>true</code> if the service must run, and <code>false</code>
	 *         if it may run
	 */
	boolean isMandatory();
}
