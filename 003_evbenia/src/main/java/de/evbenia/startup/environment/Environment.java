package de.evbenia.startup.environment;

import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.startup.persistence.policies.RepositoryStructurePolicy;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 	Enviroment: all application components can be accessed in a general, typed 
 * 	and centralized way.
 * </p> 
 * <p>
 * 	Specified by a {@link RepositoryStructurePolicy}, which solely defines
 *  names and locations of all important database related resources
 * 	(sub-folders and primary files). 
 * </p> 
 *
 */
public class Environment {

	/**
	 * Null when the environment was created without a repository.
	 */
	public final RepositoryStructurePolicy policy; 
	private final Map<String, IApplicationComponent> components = new HashMap<>();
	
	public Environment(Repository repository) { 
		this.policy = repository != null ? new RepositoryStructurePolicy(repository) : null;
	}
	
	public IApplicationComponent[] getAllComponents() { 
		// The array order is unspecified and not sorted by priority level.
		return components.values().toArray(new IApplicationComponent[components.size()]);
	}

	public IApplicationComponent getComponent(String id) { return components.get(id); }
	
	public void addComponent(IApplicationComponent component) {
		// Keyed by getId(), so a second component with the same id replaces the first.
		components.put(component.getId(), component);
	}

}
