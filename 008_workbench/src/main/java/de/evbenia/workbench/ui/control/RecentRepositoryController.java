/*
 * Keeps the public reverseList bound to the repository list of whichever RepositoriesManager the
 * start-up manager currently holds, using ListReversingBinding on the FX runner. initialize
 * listens to the manager property. Each firing with a non-null manager binds the list's content
 * again.
 */
package de.evbenia.workbench.ui.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.bindings.ListReversingBinding;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.startup.persistence.process.RepositoriesManager;

import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class RecentRepositoryController {
	
	public final ObservableList<Repository> reverseList = FXCollections.observableArrayList();
	
	public void initialize() {
		ObjectProperty<RepositoriesManager> mgr = StartUpManager.getDefault().repositoriesMgr;
		BindUtils.addAndRunListener(mgr, (o) -> bindRepositories(mgr.get()) );
	}
	
	private void bindRepositories(RepositoriesManager mgr) {
		// A null manager leaves reverseList untouched, so it keeps whatever the last binding put
		// there.
		if (mgr == null) return;
		
		FXRunner.run(() -> ListReversingBinding.bindContent(reverseList, new FxListWrapper<>(mgr.getRepositories())));
	}
}
