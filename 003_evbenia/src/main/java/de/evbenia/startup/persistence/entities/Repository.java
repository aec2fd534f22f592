package de.evbenia.startup.persistence.entities;

import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.persistence.entities.Auth;
import de.evbenia.persistence.entities.Host;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ResourceManager;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.process.RepositoriesManager;

import java.io.File;
import java.net.MalformedURLException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A Start: repository def.
 * 
 */
public class Repository extends ManagedElement implements Comparable<Repository> {
	private RepositoriesManager mgr;

	/**
	 * True if repository has already been tested (test for updated versions of objects) else false.
	 */
	public boolean tested;

	/**
	 * True, if repository will be replaced by a new version.
	 */
	public final boolean willBeNew;

	/**
	 * Is used only to store the stringValue until loading (resolving) of locations is finished.
	 */
	public String urlStr;

	/**
	 * Returns the web ref for the repository.
	 * 
	 * @return the web ref for the repository.
	 */
	public String getUrlStr() {
		return getLocation();
	}

	/**
	 * Sets the web-ref directly to be resolved during loading.
	 * 
	 * @param urlStr
	 *           the web-ref for the repository.
	 */
	public void setUrlStr(final String urlStr) {
		this.urlStr = urlStr;
	}

	public boolean hasUrl() {
		// A redirect counts once its host was resolved by Redirect.init; otherwise the own host
		// needs a URL.
		if (redirect != null && redirect.host != null || getHost() != null && getHost().getUrl() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Stores only the file name; get() rebuilds the full location from the host or redirect.
	 */
	public final StringProperty location = new SimpleStringProperty("") {
		@Override
		public void set(String fileName) {
			// Blank input is ignored and leaves host, name and redirect as they were.
			if (fileName.trim().isEmpty()) {
				return;
			}
			// "main.jcmr" becomes "main"; the check is case-sensitive, so "main.JCMR" is kept as
			// it is.
			final String baseName = Repository.getNameWOExtension(fileName);
			String name = FileUtil.getFileNameWithExtension(baseName);
			if ("".equals(name.trim())) {
				return;
			}
			if (willBeNew) {
				name = FileUtil.adaptName(name);
			}
			// Redirect lookup happens before host handling, so super.set(name) is never reached
			// here. An unknown redirect name is kept in urlStr and get() then shows it as
			// unresolved while there is no host.
			if (fileName.startsWith("redirect:")) {
				final String redirectName = fileName.substring("redirect:".length());
				final Redirect redirect = mgr != null && mgr.redirects != null ? mgr.redirects.get(redirectName)
						: null;
				if (redirect != null) {
					Repository.this.redirect = redirect;
				} else {
					Repository.this.redirect = null;
					setUrlStr(fileName);
				}
				fireValueChangedEvent();
				return;
			}
			Repository.this.redirect = null;
			// Captured before the host changes so the end of this method can tell whether the
			// directory moved.
			String oldDir = get();
			oldDir = FileUtil.getDirectory(oldDir);
			String dir = FileUtil.getDirectory(baseName);
			Host host = Repository.this.getHost();
			if (host == null) {
				try {
					try {
						// Relative dirs are resolved against the install dir; if that fails the
						// relative text is used as is.
						if (dir.startsWith("../")) {
							dir = new File(
									InstallDirStructurePolicy.getDefault().getInstallDir().getAbsolutePath() + "/"
									+ dir).getCanonicalPath();
						}
					} catch (final Exception e) {
						// ignore
					}
					Repository.this.setHost(host = ResourceManager.createHost(dir));
				} catch (final MalformedURLException e) {
					e.printStackTrace();
					// On a malformed URL the old name and host URL stay in place.
					return;
				}
			} else {
				// An existing Host object is updated in place, so anything holding it sees the new
				// URL.
				try {
					host.setUrl(ResourceManager.createDirURL(dir));
				} catch (final MalformedURLException e) {
					e.printStackTrace();
					return;
				}
			}
			// add auth
			String authority = host.getUrl().getAuthority();
			// Without a manager or an authority (as with plain files) no auth or proxy is
			// attached.
			if (mgr != null && authority != null && !authority.isEmpty()) {
				boolean success = false;
				Auth partlyMatchingAuth = null;
				for (final Auth auth : mgr.locations.auths) {
					String authAuthority = auth.getAuthority();
					if (authAuthority == null) {
						continue;
					}
					if (host.getUrl() != null) {
						// An exact authority match wins at once and ends the search.
						if (authAuthority.equals(authority)) {
							host.addAuth(auth);
							success = true;
							break; // optimal match
						}
					}
					// Otherwise the first auth whose host part matches ignoring the port is
					// remembered, e.g. "example.org:8080" against "example.org".
					String authorityWOPort = authority; // authAuthority has no port, so
					// the authority must be stripped of the port number
					final boolean test = !authAuthority.contains(":");
					if (test) {
						final int pos = authority.indexOf(":");
						if (pos >= 0) {
							authorityWOPort = authority.substring(0, pos);
						}
					} else {
						// authAuthority has a port, so it must be stripped of
						// the port no. in order to be compared.
						final int pos = authAuthority.indexOf(":");
						if (pos >= 0) {
							authAuthority = authAuthority.substring(0, pos);
						}
					}
					if (host.getUrl() != null) {
						if (authAuthority.equals(authorityWOPort) && partlyMatchingAuth == null) {
							partlyMatchingAuth = auth;
						}
					}
				}
				// A partial match is used only if the host has no auth yet.
				if (host.auth == null && partlyMatchingAuth != null) {
					host.addAuth(partlyMatchingAuth);
				} else if (!success) {
					if (authority.startsWith("www.")) {
						authority = authority.substring("www.".length());
					} else {
						authority = "www." + authority;
					}
					for (final Auth auth : mgr.locations.auths) {
						String authAuthority = auth.getAuthority();
						if (authAuthority == null) {
							continue;
						}
						if (host.getUrl() != null) {
							if (authAuthority.equals(authority)) {
								host.addAuth(auth);
								break; // optimal match
							}
						}
						String authorityWOPort = authority;
						// authAuthority has no port, so the authority must be
						// stripped of the port number
						final boolean test = !authAuthority.contains(":");
						if (test) {
							final int pos = authority.indexOf(":");
							if (pos >= 0) {
								authorityWOPort = authority.substring(0, pos);
							}
						} else {
							// authAuthority has a port, so it must be stripped of
							// the port no. in order to be compared.
							final int pos = authAuthority.indexOf(":");
							if (pos >= 0) {
								authAuthority = authAuthority.substring(0, pos);
							}
						}
						if (host.getUrl() != null) {
							if (authAuthority.equals(authorityWOPort) && partlyMatchingAuth == null) {
								partlyMatchingAuth = auth;
							}
						}
					}
					if (host.auth == null && partlyMatchingAuth != null) {
						host.addAuth(partlyMatchingAuth);
					}
				}
				// if auth uses a proxy, also add proxy
				if (host.auth != null && host.auth.hasProxy && mgr.locations.proxy != null) {
					host.addProxy(mgr.locations.proxy);
				}
			}
			// This notifies only when the file name changes.
			super.set(name);
			String resolvedUrl = getHost().getLocation();
			resolvedUrl = resolvedUrl.startsWith("file:") ? resolvedUrl.substring("file:".length()) : resolvedUrl;
			// the directory may have changed without the name changing
			if (!oldDir.equals(resolvedUrl)) {
				fireValueChangedEvent();
			}
		}

		@Override
		public String get() {
			// Read order: redirect form first, then unresolved text, then host location plus name.
			if (redirect != null) {
				return "redirect:" + redirect.name;
			}
			final Host host = Repository.this.getHost();
			if (host == null)
				return urlStr != null ? urlStr + " (unresolved)" : "";
			// E.g. a host location "file:/data/" and name "main" give "/data/main".
			final String result = host.getLocation() + super.get();
			return result.startsWith("file:") ? result.substring("file:".length()) : result;
		}
	};

	public String getLocation() {
		return location.get();
	}

	public void setLocation(final String location) {
		this.location.set(location);
	}

	public String getFileName() {
		// Redirected repositories report the redirect's file name, not one derived from the
		// "redirect:" text.
		return redirect != null ? redirect.fileName : FileUtil.getFileNameWithExtension(getLocation());
	}

	/**
	 * The Host representing the url without trailing file name or null if the url is corrupt.
	 */
	private final ObjectProperty<Host> hostProperty = new SimpleObjectProperty<Host>();

	public Host getHost() {
		return hostProperty.get();
	}

	public void setHost(final Host host) {
		this.hostProperty.set(host);
	}

	/**
	 * Must stay below location, whose listener this initializer registers.
	 */
	public final StringProperty displayName = new SimpleStringProperty("") {
		{
			location.addListener(o -> {
				// The display name follows the location's file name only while it is still empty.
				if ("".equals(get())) {
					set(FileUtil.getFileNameWithExtension(getLocation()));
				}
			});
		}

		@Override
		public void set(final String value) {
			// Only the empty string is ignored; other values are trimmed, so "  " still stores "".
			if (!value.isEmpty()) {
				super.set(value.trim());
			}
		}
	};

	public String getDisplayName() {
		return displayName.get();
	}

	public void setDisplayName(final String value) {
		displayName.set(value);
	}

	public transient Redirect redirect;

	public boolean isRedirected() {
		if (redirect != null) {
			return true;
		}
		return false;
	}

	public Redirect getRedirect() {
		return redirect;
	}

	/**
	 * mgr may be null; setLocation then skips redirect lookup and auth matching.
	 */
	public Repository(final RepositoriesManager mgr, final boolean willBeNew) {
		this.mgr = mgr;
		this.willBeNew = willBeNew;
	}

	/**
	 * Is called, if all data has been loaded. At this time values set as string can be set as property values.
	 */
	public void initialize() {
		// load from stringValue
		if (urlStr != null) {
			// Replayed once all data is loaded so redirects and auths from the manager can be
			// found.
			setLocation(urlStr);
		}
	}

	public boolean updateAfterHostChange() {
		if (redirect != null) {
			return false;
		}
		final Host host = getHost();
		// Reading the flag also resets it, so a second call returns false until the host changes
		// again.
		final boolean changed = host.isChanged;
		host.isChanged = false;
		return changed;
	}

	/**
	 * Returns the root resource of the repository or null.
	 * 
	 * @return the root resource of the repository or null.
	 */
	public Resource getRootDir() {
		// A redirect's host takes precedence over the own host.
		return redirect != null ? (redirect.host != null ? redirect.host.getRootResource() : null)
				: getHost() != null ? getHost().getRootResource() : null;
	}

	public static String getNameWOExtension(String fileName) {
		final String ext = "." + "jcmr";
		if (fileName.endsWith(ext)) {
			fileName = fileName.substring(0, fileName.length() - ext.length());
		}
		return fileName;
	}

	/**
	 * Compares repositories by display name, e.g. for alphabetic order in a drop down menu.
	 */
	@Override
	public int compareTo(final Repository other) {
		// Plain String order, so case matters: "Zeta" sorts before "alpha".
		return getDisplayName().compareTo(other.getDisplayName());
	}
}
