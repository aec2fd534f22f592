package de.evbenia.persistence.entities;

import de.evbenia.persistence.process.ResourceManager;
import de.evbenia.persistence.process.http.HttpResourceManager;
import de.evbenia.persistence.process.local.LocalFileResourceManager;

import java.net.URL;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * A directory URL that resources are relative to, with the credentials and proxy used to reach
 * it. File URLs are handled by a {@link LocalFileResourceManager}, all others by a
 * {@link HttpResourceManager}; each host has its own manager.
 */
public class Host {

	private URL url;

	private ResourceManager manager;

	/**
	 * The credentials used for this host, the ones replaced last and the proxy credentials.
	 */
	public Auth auth;
	public Auth oldAuth;
	public Auth proxy;

	/**
	 * True after the URL or the credentials changed while the host was in use (redirect, new
	 * credentials), so the owner can store the change.
	 */
	public boolean isChanged;

	/**
	 * True if the host is a directory of the file system (local disk or network share).
	 */
	public final BooleanProperty isLAN = new SimpleBooleanProperty();

	public Host(URL url) {
		setUrl(url);
	}

	public URL getUrl() {
		return url;
	}

	/**
	 * Sets the URL; a change between a file URL and a remote one also changes the manager.
	 */
	public void setUrl(URL url) {
		this.url = url;
		isLAN.set("file".equals(url.getProtocol()));
		if (manager != null && isLAN.get() != (manager instanceof LocalFileResourceManager))
			manager = null;
	}

	/**
	 * Takes the URL that a server redirected this host to.
	 */
	public void changeURL(URL url) {
		if (!url.toString().equals(this.url.toString())) {
			setUrl(url);
			isChanged = true;
		}
	}

	/**
	 * @return the URL as text, e.g. "file:/data/" or "http://server/dav/"
	 */
	public String getLocation() {
		return url.toString();
	}

	/**
	 * @return the path part of the URL, e.g. "/dav/"
	 */
	public String getPath() {
		return url.getPath();
	}

	public synchronized ResourceManager getManager() {
		if (manager == null)
			manager = isLAN.get() ? new LocalFileResourceManager() : new HttpResourceManager();
		return manager;
	}

	public Resource getRootResource() {
		return new Resource(this, "");
	}

	/**
	 * Uses the given credentials for this host; null is ignored.
	 */
	public void addAuth(Auth auth) {
		if (auth == null)
			return;
		this.auth = auth;
		getManager().addAuth(auth);
	}

	/**
	 * Uses the given proxy credentials for this host; null is ignored.
	 */
	public void addProxy(Auth proxy) {
		if (proxy == null)
			return;
		this.proxy = proxy;
		getManager().addAuth(proxy);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Host && getLocation().equals(((Host) obj).getLocation());
	}

	@Override
	public int hashCode() {
		return getLocation().hashCode();
	}
}
