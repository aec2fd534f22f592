package de.evbenia.startup.persistence.process;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.persistence.entities.Auth;
import de.evbenia.startup.persistence.entities.Locations;
import de.evbenia.startup.persistence.entities.Repository;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads/saves all known locations entities.
 *
 */
public class LocationsMemento extends XMLMemento {
	
	/**
	 * May be null. Then loaded locations are not handed to a manager.
	 */
	private RepositoriesManager mgr;
	
	/**
	 * Default constructor. If the location instance is passed to
	 * the manager requires for the configuration settings maintenance
	 * the repositories etc. will be configured accordingly.
	 * 
	 * @param mgr may be null
	 */
	public LocationsMemento(RepositoriesManager mgr){
		this.mgr = mgr;
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.evbenia.core.xml.XMLMemento#init()
	 */
	protected NodeDefinition init(){
		NodeDefinition rootNode = new NodeDefinition("repositories", Locations.class);
		rootNode.addAttribute("version");
		
		// repositories node
		NodeDefinition reposNode = new NodeDefinition("repository", "repositories"){
			protected Object createChildInstance(Tag tag, Object parent){
				// Every loaded repository receives the manager, which may be null.
				return new Repository(mgr, false);
			}
		};
		rootNode.addNode(reposNode);
		reposNode.addAttribute("name", "displayName");
		reposNode.addAttribute("url", "urlStr");
		
		// host node of the repository
		NodeDefinition hostNode = rootNode.addNode("host", "auths");
		hostNode.addAttribute("url", "authority");
		hostNode.addAttribute("realm");
		hostNode.addAttribute("auth", "encrypted");
		hostNode.addAttribute("tested");
		hostNode.addAttribute("proxy", "hasProxy");

		// proxy node of the repository
		NodeDefinition proxyNode = rootNode.addNode("proxy", "proxy");
		proxyNode.addAttribute("url", "authority");
		proxyNode.addAttribute("auth", "encrypted");
		
		return rootNode;
	}

	/*
	 * (non-Javadoc)
	 * @see de.evbenia.core.xml.XMLMemento#marshal(java.lang.Object)
	 */
	@Override
	public String marshal(Object element){
		// Before writing, aligns auths with the repository hosts. An auth with a matching
		// authority is kept, unless the host is marked changed. Otherwise the host's auth is added
		// and its old auth dropped. Auths no repository matched are removed.
		Locations locations = (Locations)element;
		List<Auth> unusedAuths = new ArrayList<>(locations.auths);

		for(Repository repository : locations.repositories){
			Auth repoAuth = null;
			
			if(repository.getHost() != null && repository.getHost().auth != null){
				for(Auth auth : locations.auths){
					if(repository.getHost().isChanged || !StringUtil.equal(auth.getAuthority(), repository.getHost().auth.getAuthority())){
						continue;
					}
					repoAuth = auth;
					break;
				}
				
				if(repoAuth != null){
					unusedAuths.remove(repoAuth);
					// This also skips the proxy step below for this repository.
					continue;
				}
				if(repository.getHost().oldAuth != null){
					unusedAuths.add(repository.getHost().oldAuth);
				}
				// Not in unusedAuths, so the new auth survives the removal below.
				locations.auths.add(repository.getHost().auth);
			}
			
			if(repository.getHost() != null && repository.getHost().proxy != null){
				// Only one proxy is stored: the last repository that has one wins.
				locations.proxy = repository.getHost().proxy;
				
				if(repository.getHost().auth != null){
					repository.getHost().auth.hasProxy = true;
				}
			}
		}
		
		// remove no longer used authentications
		if(!unusedAuths.isEmpty()){
			locations.auths.removeAll(unusedAuths);
		}
		
		return super.marshal(element);
	}

	/*
	 * (non-Javadoc)
	 * @see de.evbenia.core.xml.XMLMemento#afterLoad(de.evbenia.core.xml.Tag, java.lang.Object)
	 */
	@Override
	protected void afterLoad(Tag rootTag, Object root) {
		/* if this version of the repository file is additionally no
		 * longer supported, we just throw the file away...
		 */
		if(!((Locations)root).checkVersion()){
			((Locations)root).clear();
		}
		
		if(mgr != null){
			mgr.locations = (Locations)root;
		}
		
		/* after loading, the repositories need to be initialized.
		 */
		for(Repository repository : ((Locations)root).repositories){
			// Runs after the version check, so a cleared file initializes nothing.
			repository.initialize();
		}
	}
}
