package de.evbenia.admin.ui.control;

import de.evbenia.admin.history.process.AdminHistoryManager;
import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;

import java.util.LinkedList;
import java.util.List;

import javafx.scene.control.TreeItem;

/**
 * This class provides facilities for the administration history view without any explicit user interface binding.
 *
 */
public class AdminHistoryConnector {

	private final AdminHistoryManager mgr;

	private TreeItem<Element> root;

	/**
	 * Creates a dedicated instance in order to operate on the administration history.
	 */
	public AdminHistoryConnector(){
		Environment env = StartUpManager.getDefault().getEnv();
		mgr = (AdminHistoryManager) env.getComponent(AdminHistoryManager.class.getSimpleName());
	}

	/**
	 * Provides access to the root element which can be utilized within a dialog to show the
	 * administration history.
	 *
	 * @return root element for representing the currently available history
	 */
	public synchronized TreeItem<Element> getRoot(){
		// Synchronized so that concurrent first callers share one root; it is expanded so its
		// sections show at once.
		if(root==null){
			root = new TreeItem<>();
			root.setExpanded(true);
		}
		return root;
	}

	/**
	 * Rebuilds the administration history tree in a background thread; the five newest sections are expanded.
	 */
	public void refresh() {
		// Records are collected off the FX thread; the root's children are replaced in one step on
		// the FX thread.
		ExecutionEngine.runInNewThread(()->{
			List<TreeItem<Element>> sections = new LinkedList<>();
			int expandLimit = 5;
			for(ModifierRecord record : getModifierRecords()) {
				TreeItem<Element> item = new TreeItem<>(new Element(record, true));
				// Post-decrement expands the first five records, newest first, even those later
				// dropped for having no public entries.
				if(expandLimit-->0)
					item.setExpanded(true);
				List<TreeItem<Element>> entries = getEntries(record);
				// A modifier section is shown only if it has at least one public entry.
				if(!entries.isEmpty()) {
					item.getChildren().setAll(entries);
					sections.add(item);
				}
			}

			FXRunner.runLater(()->getRoot().getChildren().setAll(sections));
		});
	}

	/*
	 * Provides a list of ModifierRecords that is sorted in reverse order, which means newest
	 * records are listed first.
	 */
	private ModifierRecord[] getModifierRecords(){
		// Reverses the order of keyList, so keys [a, b, c] become [c, b, a].
		Object[] records = mgr.timeSorted.keyList();
		ModifierRecord[] reverse = new ModifierRecord[records.length];
		int reverseIndex = 0;
		for(int i = records.length - 1; i>=0; i--,reverseIndex++)
			reverse[reverseIndex] = (ModifierRecord) records[i];
		return reverse;
	}

	private List<TreeItem<Element>> getEntries(ModifierRecord record){
		List<TreeItem<Element>> entries = new LinkedList<>();
		for(IAdminHistoryDataRecord entry : mgr.timeSorted.getElements(record)) {
			// Entries that are not public are left out of the view.
			if(entry.isPublic())
				entries.add(new TreeItem<>(new Element(entry, false)));
		}
		return entries;
	}

	/**
	 * Wrapper element utilized within administration history view in order to handle
	 * groups containing all histories related to a modifier.
	 *
	 * @see IAdminHistoryDataRecord
	 */
	public static class Element{

		private String text;
		private boolean isSection;

		/**
		 * The text is taken once here, so later changes to the entry are not shown.
		 */
		public Element(Object entry,boolean isSection){
			this.isSection=isSection;
			text=entry.toString();
		}

		public boolean isGroup(){
			return isSection;
		}
		@Override
		public String toString(){
			return text;
		}
	}
}
