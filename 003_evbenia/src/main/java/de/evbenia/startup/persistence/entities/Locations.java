package de.evbenia.startup.persistence.entities;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.persistence.entities.Auth;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted holder of the repository list, the auths used for them and an optional proxy.
 * Repository code reads auths and proxy from here when matching a host.
 */
public class Locations {
	private final static String VERSION = "5.0";

	/**
	 * The version of the {@link Locations} object.
	 */
	private String version = "no version set";

	/**
	 * The list of repositories to be used by a user.
	 */
	public TransactionalList<Repository> repositories = new TransactionalList<Repository>();

	/**
	 * The list of auth objects to be used by a user.
	 */
	public List<Auth> auths = new ArrayList<Auth>();

	public Auth proxy;

	/** get persistent file version info **/
	public String getVersion() {
		// This is always the constant, never the stored field, so it names the format being
		// written, not the one that was read.
		return VERSION;
	}

	/** check if version of file is up-to-date **/
	public boolean checkVersion() {
		// A new object keeps the default text and fails this check; only a stored version equal to
		// VERSION passes.
		return version.equals(VERSION);
	}

	/**
	 * Replaces the repositories of this {@link Locations} object by the specified {@link List} of
	 * {@link Repository} objects.
	 * 
	 * @param repositories
	 *           The {@link List} of {@link Repository} objects to be used.
	 */
	public void setRepositories(final List<Repository> repositories) {
		this.repositories.setAll(repositories);
	}

	/**
	 * Adds a {@link Repository} object to this {@link Locations} object.
	 * 
	 * @param repository
	 *           The {@link Repository} object.
	 */
	public void addRepository(Repository repository) {
		// Null and already contained entries, as judged by contains, are ignored, so repeated adds
		// keep one entry.
		if (repository == null || repositories.contains(repository))
			return;
		repositories.add(repository);
	}

	/**
	 * Removes a {@link Repository} object from this {@link Locations} object.
	 * 
	 * @param repository
	 *           The {@link Repository} object.
	 */
	public void removeRepository(Repository repository) {
		repositories.remove(repository);
	}

	/**
	 * Checks if the list of {@link Repository} objects of this {@link Locations} object is empty.
	 * 
	 * @return True if the {@link ArrayList} of {@link Repository} objects is empty, otherwise false.
	 */
	public boolean isEmpty() {
		return repositories.isEmpty();
	}

	/**
	 * Returns the number of {@link Repository} objects of this {@link Locations} object.
	 * 
	 * @return The number of {@link Repository} objects of this {@link Locations} object.
	 */
	public int size() {
		return repositories.size();
	}

	/**
	 * Clears the list of {@link Repository} and {@link Auth} objects from this {@link Locations} object.
	 */
	public void clear() {
		// Both lists are emptied; the proxy is kept.
		repositories.clear();
		auths.clear();
	}
}
