package de.evbenia.startup.persistence.process;

import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.persistence.entities.Auth;
import de.evbenia.persistence.process.ResourceManager;
import de.evbenia.startup.persistence.entities.Redirect;
import de.evbenia.startup.persistence.entities.Redirects;

import java.net.MalformedURLException;
import java.util.Iterator;

/**
 * This class helps with the marshalling and unmarshalling of the File
 * Redirects mappings file.
 *
 */
public class RedirectsMemento extends XMLMemento {

	private final RepositoriesManager mgr;
	
	/**
	 * @param mgr manages repository entries; the loaded redirects are
	 * only resolved if it is not null.
	 */
	public RedirectsMemento(RepositoriesManager mgr){
		// May be null. Then redirects are loaded but not resolved.
		this.mgr = mgr;
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.evbenia.core.xml.XMLMemento#init()
	 */
	@Override
	protected NodeDefinition init() {
		NodeDefinition rootNode = new NodeDefinition("redirections", Redirects.class);
		rootNode.addAttribute("version");
		
		// redirect nodes
		NodeDefinition redirNode = rootNode.addNode("redirection", "list");
		redirNode.addAttribute("name");
		redirNode.addAttribute("url", "urlStr");
		
		// auth node of the redirection of files
		NodeDefinition authNode = rootNode.addNode("host", "auths");
		authNode.addAttribute("url", "authority");
		authNode.addAttribute("realm");
		authNode.addAttribute("auth", "encrypted");
		
		return rootNode;
	}

	/*
	 * (non-Javadoc)
	 * @see de.evbenia.core.xml.XMLMemento#afterLoad(de.evbenia.core.xml.Tag, java.lang.Object)
	 */
	@Override
	protected void afterLoad(Tag rootTag, Object root) {
		Redirects redirects = (Redirects)root;
		
		/* if this version of the repository file is additionally no
		 * longer supported, we just throw the file away...
		 */
		if(!redirects.checkVersion()){
			redirects.clear();
		}
		
		if(mgr != null){
			Iterator<Redirect> it = redirects.list.iterator();
			while(it.hasNext()){
				Redirect redirect = it.next();
				
				try{
					// 1. host
					String dir = FileUtil.getDirectory(redirect.urlStr);
					if(redirect.host == null){
						redirect.host = ResourceManager.createHost(dir);
					} else{
						redirect.host.setUrl(ResourceManager.createDirURL(dir));
					}
					
					// 2. Name
					String name = FileUtil.getFileNameWithExtension(redirect.urlStr);
					// A blank file name leaves fileName unchanged.
					if(!"".equals(name.trim())){
						redirect.fileName = FileUtil.adaptName(name);
					}
					
					// 3. auth
					String authority = redirect.host.getUrl().getAuthority();
					if(!authority.isEmpty()){
						// The port is stripped, so "host:8080" compares as "host". A colon at
						// position 0 is kept.
						int pos = authority.indexOf(":");
						if(pos > 0){
							authority = authority.substring(0, pos);
						}
						
						for(Auth auth : redirects.auths){
							String otherAuthority = auth.getAuthority();
							pos = otherAuthority.indexOf(":");
							if(pos > 0){
								otherAuthority = otherAuthority.substring(0, pos);
							}
							if(redirect.host.getUrl() == null){
								continue;
							}
							// Host names must match exactly, ignoring case and a leading "www.",
							// as for repositories. Several auths may attach to one redirect.
							if(otherAuthority.replaceFirst("^(?i)www\\.", "").equalsIgnoreCase(authority.replaceFirst("^(?i)www\\.", ""))){
								redirect.host.addAuth(auth);
							}
						}
					}
				} catch(MalformedURLException e){
					// A malformed URL drops this redirect without failing the load. Other
					// exceptions propagate.
					Logger.logInternalError(this, "Problem loading redirect: "+redirect.name, e);
					it.remove();
				}
			}
		}
	}
}
