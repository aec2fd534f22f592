package de.evbenia.startup.persistence.entities;

import de.evbenia.core.utils.FileUtil;
import de.evbenia.persistence.entities.Host;
import de.evbenia.persistence.process.ResourceManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class represents redirects from a main location to a backend.
 * 
 */
public class Redirect {
	/**
	 * The name is used to define redirect as destination of links and as name to show.
	 */
	public String name;

	/**
	 * The url to use.
	 */
	public String urlStr;

	/**
	 * The host representing the url without trailing file name.
	 */
	public Host host;

	/**
	 * The name of the jcmr file.
	 */
	public transient String fileName;

	/**
	 * True if the backend is used as new one.
	 */
	public boolean permanent;

	/**
	 * Computes the internal variables of this redirect.
	 */
	public void init() {
		final String dir = FileUtil.getDirectory(urlStr);
		try {
			// On a malformed URL host keeps its previous value (null on a first call), and getUrl
			// then returns null.
			host = ResourceManager.createHost(dir);
		} catch (final MalformedURLException e) {
			// ignore
		}
	}

	/**
	 * Returns the url without trailing file name of this redirect object.
	 * 
	 * @return the url without trailing file name of this redirect object or null if it is invalid.
	 */
	public URL getUrl() {
		return host != null ? host.getUrl() : null;
	}

}
