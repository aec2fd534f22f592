/*
 * Undoes the most recent transaction and lists undoable transactions as menu entries, with the
 * command enabled by the undo service's hasUndoEvents flag. updateElements rebuilds the entry list
 * from each undo manager on the service's stack and reuses earlier entry objects per transaction.
 * It also stores in each entry how many transactions chainUndo should undo. execute rebuilds the
 * list and runs its first undo entry on a background thread.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ConditionalCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.menu.control.EnabledMenuEntry;
import de.evbenia.core.ui.menu.control.IEntryProvider;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.undo.UndoService;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Stack;

import javafx.beans.binding.BooleanExpression;

/**
 * Job that undoes the last transaction.
 * <br><br>
 * It defines an {@link IEntryProvider}.
 *
 */
public class UndoJob extends Job {
	
	public static final CommandType COMMAND = new ConditionalCommandType(UndoJob.class, UndoService.getDefault().hasUndoEvents);
	
	public static final IEntryProvider entryProvider = new IEntryProvider.Stub<MenuEntry>() {
		// Tells the menu it has nothing to list while the service reports no undo events.
		private BooleanExpression empty = UndoService.getDefault().hasUndoEvents.not();
		
		@Override
		public BooleanExpression empty() {
			return empty;
		}
		
		/**
		 * Reverse of the generally list structure.
		 * <br><br>
		 * Thus, execution order is restored.
		 */
		@Override
		public void updateElements(JobContext ctx) {
			// store old menu-items
			IdentityHashMap<ITransaction, UndoEntry> cache = new IdentityHashMap<>();
			// Entries are matched by transaction identity, not equality, so a menu item survives
			// the rebuild while its transaction is still in an undo list.
			for(MenuEntry item : entries)
				if(item instanceof UndoEntry)
					cache.put(((UndoEntry)item).tr, (UndoEntry)item);
			
			// Clearing and refilling happen inside one list transaction, which is committed only
			// after the reversal.
			entries.startTransaction();
			entries.clear();
			Stack<UndoManager> mgrs = UndoService.getDefault().undoMgrs;
			// The manager stack is locked for the whole iteration.
			synchronized(mgrs) {
				for(UndoManager mgr : mgrs) {
					int count = mgr.undoList.size();
					// A separator goes only between groups, and only before a manager that has at
					// least one transaction.
					if(!entries.isEmpty() && count > 0) {
						MenuEntry separator = new MenuEntry(null);
						separator.setStyle("separator");
						entries.add(separator);
					}
					// Counts run down from the list size: for an undo list [t1, t2, t3], t1 gets
					// 3, t2 gets 2 and t3 gets 1. Each count is the number of transactions from
					// that entry to the end of its manager's list.
					for(ITransaction tr : mgr.undoList) {
						UndoEntry item = cache.get(tr); // reuse old items (same object)
						if(item == null)
							item = new UndoEntry(tr, mgr, count--); // new Item
						else
							item.count = count--; // update chain count
						entries.add(item);
					}
				}
			}
			// After reversal the last manager's last transaction comes first, with count 1; in the
			// example the group order becomes t3, t2, t1.
			Collections.reverse(entries);
			entries.commitTransaction();
		}
	};
	
	@Override
	public void execute(JobContext ctx) {
		try {
			// Refreshes the list so the first UndoEntry is the current newest transaction; the
			// type check skips separators.
			entryProvider.updateElements(null);
			List<? extends MenuEntry> entries = entryProvider.getElements();
			if(!entries.isEmpty())
				for(MenuEntry element : entries)
					if(element instanceof UndoEntry) {
						((UndoEntry)element).execute();
						break;
					}
		} catch(Exception e) {
			Logger.logInternalError(this, "Problem during undo", e);
		}
	}
	
	static class UndoEntry extends EnabledMenuEntry {
		ITransaction tr;
		UndoManager mgr;
		int count;
		
		public UndoEntry(ITransaction tr, UndoManager mgr, int count) {
			super(tr.getMsg());
			this.tr = tr;
			this.mgr = mgr;
			this.count = count;
		}
		
		public void execute() {
			// Undoes through the entry's own manager, as many transactions as its count.
			ExecutionEngine.runInNewThread(() -> UndoService.getDefault().chainUndo(mgr, count));
		}
	}
}
