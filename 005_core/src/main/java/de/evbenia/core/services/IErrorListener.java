package de.evbenia.core.services;

/**
 * The wait flag decides whether an implementation may block on a modal message; with false, it
 * must not wait.
 */
public interface IErrorListener {

	/**
	 * Called by code critical errors, which don't allow to continue user
	 * interaction and regular saving of resources open.
	 * 
	 * @param wait
	 *            <code>true</code>, if a modal error message can be displayed,
	 *            hence the caller is awaiting the final code execution <code>
	 *            wait</code> can't be <code>true</code>, if the call occurs
	 *            inside of a certain lock mechanisms, which need to be
	 *            finalized, before the total saving starts (as for instance
	 *            some listener locks of unmodifiable lists and the like)
	 */
	void emergencyClose(boolean wait);
}
