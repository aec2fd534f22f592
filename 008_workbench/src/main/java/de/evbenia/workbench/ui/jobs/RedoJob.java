/*
 * Offers redo. The entry provider rebuilds one menu entry per redoable transaction across all undo
 * managers, and execute runs the first of those entries. Entries are cached by transaction
 * identity, so existing menu items are reused across rebuilds and only their count changes. Each
 * entry hands its manager and count to chainRedo. The command is enabled through the undo
 * service's hasRedoEvents flag.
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
 * The redo job
 */
public class RedoJob extends Job {
	
	public static final CommandType COMMAND =
	        new ConditionalCommandType(RedoJob.class, UndoService.getDefault().hasRedoEvents);

    public static final IEntryProvider entryProvider = new IEntryProvider.Stub<MenuEntry>() {

        // Built once as the negation of hasRedoEvents, so the menu counts as empty exactly when
        // there is nothing to redo.
        private BooleanExpression empty = UndoService.getDefault().hasRedoEvents.not();

        @Override
        public BooleanExpression empty() {
            return empty;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void updateElements(final JobContext ctx) {
            // Existing RedoEntry items are keyed by transaction identity, since IdentityHashMap
            // compares keys by reference and not with equals.
            IdentityHashMap<ITransaction, RedoEntry> cache = new IdentityHashMap<>();
            for (MenuEntry item : entries) {
                if (item instanceof RedoEntry) {
                    cache.put(((RedoEntry) item).tr, (RedoEntry) item);
                }
            }
            // The clear, the adds and the final reversal all happen between startTransaction and
            // commitTransaction.
            entries.startTransaction();
            entries.clear();
            Stack<UndoManager> mgrs = UndoService.getDefault().undoMgrs;
            // The undo-manager stack is locked while it is iterated.
            synchronized (mgrs) {
                for (UndoManager mgr : mgrs) {
                    int count = mgr.redoList.size();
                    // A separator goes before a manager's entries only when earlier entries exist
                    // and this manager has redo items. For example, managers with 2, 0 and 3 items
                    // give 2 entries, then a separator, then 3 entries.
                    if (!entries.isEmpty() && count > 0) {
                        MenuEntry separator = new MenuEntry(null);
                        separator.setStyle("separator");
                        entries.add(separator);
                    }
                    // Counts fall in list order: a redo list of 3 gives the counts 3, 2 and 1. A
                    // cached entry is given its new count.
                    for (ITransaction tr : (List<ITransaction>) mgr.redoList) {
                        RedoEntry item = cache.get(tr);
                        if (item == null) {
                            item = new RedoEntry(tr, mgr, count--);
                        } else
                            item.count = count--;
                        entries.add(item);
                    }
                }
            }
            // Reversing puts the last manager's last transaction, the one with count 1, first, and
            // each separator now follows its manager's entries.
            Collections.reverse(entries);
            entries.commitTransaction();
        }
    };

    static class RedoEntry extends EnabledMenuEntry {

        ITransaction tr;
        UndoManager mgr;
        int count;

        public RedoEntry(final ITransaction tr, final UndoManager mgr, final int count) {
            super(tr.getMsg());
            this.tr = tr;
            this.mgr = mgr;
            this.count = count;
        }

        @Override
        public void execute() {
            ExecutionEngine.runInNewThread(() -> {
                UndoService.getDefault().chainRedo(mgr, count);
            });
        }
    }

    @Override
    public void execute(final JobContext ctx) {
        try {
            // The null context is not read by updateElements here.
            entryProvider.updateElements(null);
            List<? extends MenuEntry> entries = entryProvider.getElements();
            if (!entries.isEmpty()) {
                for (MenuEntry element : entries) {
                    // Separators are skipped and only the first RedoEntry runs, which after the
                    // reversal is the entry with count 1.
                    if (element instanceof RedoEntry) {
                        ((RedoEntry) element).execute();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged as an internal error and not passed on.
            Logger.logInternalError(this, "Problem during redo", e);
        }
    }


}
