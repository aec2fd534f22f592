package de.evbenia.persistence.entities.http;

import de.evbenia.core.xml.XMLEncrypter;
import de.evbenia.persistence.entities.Host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Members parsed from one remote listing.
 */
public class ResponseContainer {
	private Host host;
	private List<RemoteResource> list = new ArrayList<RemoteResource>();

	public ResponseContainer() {} 
	public ResponseContainer(Host host) {
		this.host = host;
	}
	
	/**
	 * @return true if there are no members
	 */
	public boolean isEmpty() {
		return list.isEmpty();
	}
	
	public List<RemoteResource> getMembers() {
		return list;
	}

	/**
	 * convenience method to add a parsed RemoteResource to the list
	 */
	public void addMember(RemoteResource res) {
		list.add(res); 
	}

	/**
	 * convenience method to delete the RemoteResources from the list whose path ends with the given path
	 * @param path
	 * @return if at most one member is left in the list
	 */
	public boolean removeMember(String path) {
		// Without a host, "/" is the prefix stripped from each href.
		String hostPath = host != null ? XMLEncrypter.unEscape(host.getPath()) : "/";
		for (Iterator<RemoteResource> it = list.iterator(); it.hasNext();) {
			RemoteResource rres = it.next();
			// Strips the host path but keeps its trailing slash: with host path "/dav/", href
			// "/dav/a/b" becomes "/a/b".
			String rPath = rres.href.startsWith(hostPath) ? rres.href.substring(hostPath.length()-1) : rres.href;
			// Every matching member is removed, not only the first.
			if (rPath.endsWith(path)) {
				it.remove();
			}
		}
		// True also when the list is empty.
		return list.size() <=1;
	}
}
