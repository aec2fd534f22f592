package de.evbenia.persistence.entities;

import de.evbenia.core.utils.Base64Coder;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * The credentials of a location: its authority ("host" or "host:port"), the realm, the user name
 * and the password. The locations and redirections files store user name and password together
 * as the encoded text of {@link #getEncrypted()}.
 */
public class Auth {

	private String authority;
	private String realm;
	private String userName = "";
	private String password = "";

	/**
	 * True once the user has entered the credentials.
	 */
	public boolean tested;

	/**
	 * True if the location is reached through the proxy stored beside the auths.
	 */
	public boolean hasProxy;

	/**
	 * Built from user name and password when first asked for; cleared when one of them changes.
	 */
	public transient UsernamePasswordCredentials upCredentials;
	public transient NTCredentials ntCredentials;

	public Auth() {
	}

	/**
	 * Creates an auth for the host, port and realm of the given scope.
	 */
	public Auth(AuthScope scope) {
		if (scope.getHost() != null)
			authority = scope.getPort() >= 0 ? scope.getHost() + ":" + scope.getPort() : scope.getHost();
		realm = scope.getRealm();
	}

	public String getAuthority() {
		return authority;
	}

	/**
	 * Null (the user cancelled the credentials dialog) is stored as "", which the credentials
	 * provider takes as the cancel.
	 */
	public void setAuthority(String authority) {
		this.authority = authority != null ? authority : "";
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName != null ? userName : "";
		upCredentials = null;
		ntCredentials = null;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password != null ? password : "";
		upCredentials = null;
		ntCredentials = null;
	}

	/**
	 * @return user name and password as "user:password" in Base64, the form stored in the files
	 */
	public String getEncrypted() {
		return Base64Coder.encodeString(userName + ":" + password);
	}

	/**
	 * Sets user name and password from the stored form of {@link #getEncrypted()}; null or empty
	 * text clears both.
	 */
	public void setEncrypted(String encrypted) {
		String text = encrypted != null ? Base64Coder.decodeString(encrypted.trim()) : "";
		int pos = text.indexOf(':');
		setUserName(pos >= 0 ? text.substring(0, pos) : text);
		setPassword(pos >= 0 ? text.substring(pos + 1) : "");
	}

	/**
	 * The scope these credentials are registered under: host and port of the authority (any
	 * host or port if missing) and the realm (any realm if null).
	 */
	public AuthScope getScope() {
		String host = authority;
		int port = AuthScope.ANY_PORT;
		int pos = authority != null ? authority.lastIndexOf(':') : -1;
		if (pos >= 0) {
			host = authority.substring(0, pos);
			try {
				port = Integer.parseInt(authority.substring(pos + 1));
			} catch (NumberFormatException e) {
				port = AuthScope.ANY_PORT;
			}
		}
		return new AuthScope(host == null || host.isEmpty() ? AuthScope.ANY_HOST : host, port, realm);
	}
}
