/*
 * Mirrors the current RepositoriesManager's repositories into an editable TransactionalList and
 * writes edits back. initialize listens to the manager property. For each non-null manager it
 * adds, on the FX runner, a listener that copies the manager's list into repositories on every
 * invalidation. update passes the edited elements, leaving out the pending new one, to the
 * manager's synchronize.
 */
package de.evbenia.workbench.ui.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.startup.persistence.process.RepositoriesManager;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;

public class RepositoryController {

	public final TransactionalList<Repository> repositories = new TransactionalList<>();
	
	@SuppressWarnings("unchecked")
	public void initialize() {
		ObjectProperty<RepositoriesManager> mgr = StartUpManager.getDefault().repositoriesMgr;
		BindUtils.addAndRunListener(mgr, (o) -> {
			RepositoriesManager current = mgr.get();
			if (current != null) {
				FXRunner.run(() -> {
					// The cast works because an invalidation listener receives the observable it
					// is attached to, which here is the manager's repository list.
					BindUtils.addAndRunListener(current.getRepositories(), (InvalidationListener) (l) -> repositories.setAll((List<Repository>) l));
				});
			}
		});
		// New rows take whatever manager the property holds when the row is created, not the one
		// present at initialize.
		repositories.enableNewElement((ctx) -> new Repository(mgr.get(), true));
	}
	
	public void update() {
		RepositoriesManager mgr = StartUpManager.getDefault().repositoriesMgr.get();
		// With no manager yet, edits are not written anywhere.
		if (mgr != null) mgr.synchronize(repositories.getElementsWithoutNew());
	}
}
