package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.treetable.TreeItemIterator;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;

/**
 * Simple command that counts the tree items and prints them to the console.
 */
public class CountTreeItemsJob extends Job {
	
	/** Generic command to use. */
	public static final CommandType COMMAND = new CommandType(CountTreeItemsJob.class);
	
	/** Currently used tree. */
	private static TreeStructure tree;
	
	static {
		// The static listener is shared by all instances. tree follows the active area and is null
		// whenever that area is not a ModelTreeTableArea.
		GeneralUIObservables.activeArea.addListener((ChangeListener<? super IActivatable>)(ObservableValue<? extends IActivatable> observable, IActivatable oldUnit, IActivatable newUnit) -> {
			boolean enable = newUnit instanceof ModelTreeTableArea;
			if(enable){
				tree = ((ModelTreeTableArea) newUnit).getTree();
			}else{
				tree = null;
			}
		});
	}
	
	/** Instantiation based on annotation. */
	public CountTreeItemsJob() {
		this.sameThread = false;
	}

	@Override
	public void execute(JobContext ctx) {
		// tree is null when no model tree area is active. The job then does nothing.
		TreeStructure current = tree;
		if (current == null) {
			return;
		}
		TreeItemIterator<LineElement> it = new TreeItemIterator<>(current.getRoot());
		
		long counter = it.count();
		long visible = it.visibleCount();
		
		System.out.println("no of items: " + counter + "\nvisible: " + visible);
		
		it.stream(true).forEach((TreeItem<LineElement> item) -> System.out.println(item.getValue()));
	}
}
