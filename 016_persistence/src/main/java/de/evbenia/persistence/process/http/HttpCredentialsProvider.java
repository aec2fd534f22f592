/*
 * Supplies credentials to Apache HttpClient for each AuthScope from an in-memory register of Auth
 * entries. When no entry matches, the HttpResourceManager.requireCredentials event is fired so a
 * listener can fill the new Auth in place. An empty authority afterwards means the user cancelled.
 * Complete entries are registered and announced through newAuthAdded. The Credentials object is
 * cached on the Auth, as NT or username/password credentials depending on the scheme.
 * setCredentials and clear do nothing, so the register changes only through registerAuth.
 */
package de.evbenia.persistence.process.http;

import de.evbenia.persistence.entities.Auth;
import de.evbenia.persistence.process.UserCanceledException;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;

public class HttpCredentialsProvider implements CredentialsProvider {

	/**
	 * Static, so it is shared by every instance; while it is set, prompts for scopes with no
	 * authority or with the proxy's authority are shown with the realm "Firewall".
	 */
	public static HttpHost proxy;
	
	private Map<AuthScope, Auth> register = new HashMap<>();
	
	@Override
	public Credentials getCredentials(AuthScope scope) {

		// Tries an exact scope match first and then the closest scope (see matchAuth).
		Auth auth = matchAuth(register, scope);
		
/*
 * No registered credentials match the scope: the user is asked for them.
 */
		if(auth==null) {
			auth = new Auth(scope);
			String realm = scope.getRealm();
			if(realm!=null) {
				auth.setRealm(realm);
			}
			String oldAuth = auth.getAuthority();
			if(proxy!=null&&(oldAuth==null || oldAuth.equals(proxy.toHostString()))) {
				auth.setRealm("Firewall");
			}
			HttpResourceManager.requireCredentials.changed(auth);
			// An empty authority after the prompt counts as the user cancelling, and the request
			// is aborted.
			if(auth.getAuthority()=="") {				
				throw new UserCanceledException();
			}
			// The "Firewall" realm is only used for the prompt; it is cleared to null again, not
			// restored to the scope's realm.
			if(proxy!=null&&(oldAuth==null || oldAuth.equals(proxy.toHostString()))) {
				auth.setRealm(null);
			}
			
			
			// An entry with an empty name or password is used once but not registered, so the next
			// request for this scope prompts again.
			if(auth.getUserName().isEmpty()||auth.getPassword().isEmpty()) {
				auth.tested = false;
			}
			else {
				registerAuth(auth);				
				auth.tested = true;
				HttpResourceManager.newAuthAdded.changed(auth);			
			}
		}
		// The scheme is compared case-insensitively; NTLM gets a blank workstation and the domain
		// from the USERDOMAIN environment variable.
		if(scope.getScheme()!=null&&"ntlm".equals(scope.getScheme().toLowerCase())) {
			if(auth.ntCredentials==null) {
				auth.ntCredentials = new NTCredentials(auth.getUserName(), auth.getPassword(), "", System.getenv("USERDOMAIN"));
			}
			return auth.ntCredentials;
		}
		if(auth.upCredentials==null) {
			auth.upCredentials = new UsernamePasswordCredentials(auth.getUserName(), auth.getPassword());
		}

		return auth.upCredentials; 
	}
	
	private static Auth matchAuth(Map<AuthScope, Auth> map, AuthScope authscope) {
		Auth creds = map.get(authscope);

		if (creds == null) {
			int bestMatchFactor = -1;
			AuthScope bestMatch = null;
			// Keys that AuthScope.match scores as -1 (not matching) never beat the starting value,
			// so the result stays null when nothing fits. On equal scores, the first key in
			// HashMap order wins.
			for (AuthScope current : map.keySet()) {
				int factor = authscope.match(current);
				if (factor > bestMatchFactor) {
					bestMatchFactor = factor;
					bestMatch = current;
				}
			}
			if (bestMatch != null) {
				creds = map.get(bestMatch);
			}
		}
		return creds;
	}
	
	public void registerAuth(Auth auth) {
		// An Auth whose scope equals an existing key replaces the earlier entry.
		register.put(auth.getScope(), auth);
	}
	
	@Override
	public void setCredentials(AuthScope scope, Credentials credentials) {
	}
	
	@Override
	public void clear() {
	}
	
	/**
	 * Prompts again for an Auth that is already known. Returns false only for null input. On
	 * cancel it restores the previous authority before throwing.
	 */
	public boolean updateCredentials(Auth auth) {
		if(auth==null)
			return false;
		
		String oldAuth = auth.getAuthority();
		HttpResourceManager.requireCredentials.changed(auth);
		if(auth.getAuthority()=="") {
			auth.setAuthority(oldAuth);
			throw new UserCanceledException();
		}

		registerAuth(auth);
				
		HttpResourceManager.newAuthAdded.changed(auth);			
		// Built anew from the user's new input; the old ones were refused.
		auth.upCredentials = new UsernamePasswordCredentials(auth.getUserName(), auth.getPassword());
		// Cleared so that the next NTLM request rebuilds the credentials from the new name and
		// password.
		auth.ntCredentials = null;
		
		return true;
		
	}

	/**
	 * Returns the boxed Integer count typed as Object.
	 */
	public Object getRegisterSize() {
		return register.size();
	}

	public Auth getRegisteredAuth(AuthScope authScope) {
		return register.get(authScope);
	}
}
