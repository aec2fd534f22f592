/*
 * Holds an ordered list of named filter groups and keeps it in the filter resource named by
 * env.policy. initialize only stores the environment. start, if a repository persistor exists,
 * waits for its data loading to finish and then loads the filter file through the memento on a new
 * thread. Saving, deleting or reordering groups writes the whole list back through the same
 * memento.
 */
package de.evbenia.views.table.process;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.Notifier;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.model.filters.entities.TypeFilter;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.persistence.ViewFilterMemento;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableFiltersManager
implements IApplicationComponent {

	private Environment env;
	/**
	 * The same memento object reads the filter file in and writes this manager's state out.
	 */
	private ViewFilterMemento memento = new ViewFilterMemento(this);
	public List<NamedFilterGroup> filters = new ArrayList<NamedFilterGroup>();
	
	
///////////////////////////////////////////////////////////////
// IAppComponent
///////////////////////////////////////////////////////////////	
	
	
	@Override
	public String getId() {
		return "TableFiltersManager"; //$NON-NLS-1$
	}

	@Override
	public double getPriorityLevel() {
		return 6.2;
	}
	
	@Override
	public void initialize(Environment env) {		
		this.env = env;		
	}
	
	@Override
	public void start() {
		
		final RepositoryPersistor pers = 
			(RepositoryPersistor)env.getComponent("RepositoryPersistor"); //$NON-NLS-1$
		
		if (pers != null) {	
			// Loading is deferred until the persistor reports data loading finished, and it runs
			// off the listener's thread.
			pers.dataLoadingFinished.addListener(t -> {
				ExecutionEngine.runInNewThread(() -> {
					
					try {
						Resource file = env.policy.getFilterResource();
						// A missing filter file is ignored and other IO errors are only logged, so
						// in both cases no filters are loaded.
						memento.loadAndInstantiate(file.getInputStream());
					}
					
					catch (FileNotFoundException e) {
						// nothing to do here if the file does not exist
					}
					
					catch (IOException e) {
						Logger.logInternalError(this, "Cannot load filter file.", e); //$NON-NLS-1$
					}
					
				});
			});
		}		
	}
	
	@Override
	public void dispose() {
		Notifier.removeListener(this);
	}	 
	
	
///////////////////////////////////////////////////////////////
// Ende IAppComponent
///////////////////////////////////////////////////////////////	
	
	
	
	
	
	
	
///////////////////////////////////////////////////////////////
// Filter Aktionen
///////////////////////////////////////////////////////////////	
	
	public List<NamedFilterGroup> getFilters(List<TypeDefinition> tds) {
		
		// A group is taken once if any of its type filters names any given type, compared by name.
		// Groups keep their order from filters. For example, with tds [Person], a group filtering
		// Order and Person is added once, and the labeled break stops the search for that group.
		List<NamedFilterGroup> result = new ArrayList<NamedFilterGroup>();
		
		for (NamedFilterGroup filter : filters) {
			
			typeLoop:
			for (TypeDefinition td : tds) {
				for (TypeFilter tFilter : filter.typeFilters) {
					if (tFilter.type.equals(td.getName())){
						result.add(filter);
						break typeLoop;
					}
				}
			}
			
		}
		
		return result;
	}
	
	public void moveFilters(List<NamedFilterGroup> toMove, NamedFilterGroup target, boolean after) {
		// The snapshot lets the file be written only when the order really changed.
		Object[] oldSequence = filters.toArray();
		
		// The index is shifted for each removed filter in front of it, so it points into the
		// remaining list. If target is absent, indexOf gives -1: with after the filters go to
		// the front, without it add throws.
		int pos = filters.indexOf(target) + (after ? 1 : 0);
		
		// Worked example: filters [A,B,C,D], toMove [A], target C, after false. pos starts at 2; A
		// is at 0, which is below 2, so pos becomes 1. After removal the list is [B,C,D], and
		// inserting at 1 gives [B,A,C,D].
		for (NamedFilterGroup filter : toMove) {
			int idx = filters.indexOf(filter);
			if (idx >= 0 && idx < pos)
				pos--;
			filters.remove(filter);
		}
		
		// Moved groups keep their order from toMove.
		for (NamedFilterGroup filter : toMove)		
			filters.add(pos++, filter);
		
		if (!Arrays.equals(oldSequence, filters.toArray()))
			saveFilterResource();
		
	}	
	
	public boolean saveFilter(NamedFilterGroup filter) {
		// A group already present by equals is not added twice, but the file is still written. The
		// result reports whether writing succeeded.
		if (!filters.contains(filter)) 
			filters.add(filter);
		
		return saveFilterResource();
	}
	
	public void deleteFilter(NamedFilterGroup filter) {
		// Writes the file only when a group was actually removed.
		if (filters.remove(filter))
			saveFilterResource();
	}
	
	private boolean saveFilterResource() {
		// Writes the whole list; an IOException is logged and reported as false.
		Resource file = env.policy.getFilterResource();
		
		try {
			memento.saveState(this, file.getOutputStream());
			return true;
		}
		
		catch (IOException e) {
			Logger.logInternalError(this, "Cannot save filter file.", e); //$NON-NLS-1$
			return false;
		}
		
	}
	
///////////////////////////////////////////////////////////////
// Ende Filter Aktionen
///////////////////////////////////////////////////////////////	

	
	
}
