package de.evbenia.startup.persistence.entities;

import de.evbenia.persistence.entities.Auth;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted redirect set with its own auths and the same version rule as Locations.
 */
public class Redirects {
	private final static String VERSION = "5.0";

	/**
	 * The version of this object.
	 */
	private String version = "no version set";

	/**
	 * The list of redirects.
	 */
	public final List<Redirect> list = new ArrayList<Redirect>();

	/**
	 * Authorization objects for redirections.
	 */
	public final List<Auth> auths = new ArrayList<Auth>();

	/** get persistent file version info **/
	public String getVersion() {
		return VERSION;
	}

	/** check if version of file is up-to-date **/
	public boolean checkVersion() {
		// A new object still holds the default text and fails; only a stored "5.0" passes.
		return version.equals(VERSION);
	}

	/**
	 * Clears this settings object.
	 */
	public void clear() {
		// Only the redirect list is emptied; auths are kept.
		list.clear();
	}

	/**
	 * Returns the {@link Redirect} with the specified name.
	 * 
	 * @param name
	 *           The name of the {@link Redirect}.
	 * 
	 * @return The {@link Redirect} or null.
	 */
	public Redirect get(final String name) {
		if (name == null) {
			return null;
		}
		// First entry with an equal name wins; entries with a null name never match.
		for (final Redirect redir : list) {
			if (name.equals(redir.name)) {
				return redir;
			}
		}
		return null;
	}
}
