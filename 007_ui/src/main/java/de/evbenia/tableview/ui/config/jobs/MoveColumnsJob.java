/*
 * Changes the order of table headlines, either directly from a drag-and-drop in the same table or
 * from a recorded before/after pair, and makes that change undoable. A drop reorders the
 * controller's headline list right away. If the order really changed, it schedules
 * registerSequence, which executes COMMAND again with a MoveContext. A job given a MoveContext
 * only stores it and commits itself to the controller. undo and redo write the old or new sequence
 * back into the list, position by position, starting at the stored index.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.jobsupport.DropContext;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;

import java.util.LinkedList;
import java.util.List;

/** A job that changes the sequence of column groups or fixed columns */
public class MoveColumnsJob extends Transaction {
	
	public static final CommandType COMMAND = new CommandType(MoveColumnsJob.class);
	
	/**
	 * Holds three states: null before the first execute, true while applied, and false after undo.
	 * The drop path never sets it.
	 */
	private Boolean done;
	private MoveContext ctx;
	
	public static void registerSequence(TableConfigController controller, int from, List<HeadlineFacade> oldSequence, List<HeadlineFacade> newSequence) {
		COMMAND.execute(new MoveContext(controller,from,oldSequence,newSequence));
	}

	public void execute(JobContext ctx) {
		if (done==null)
			if (ctx instanceof MoveContext) {
				this.ctx = (MoveContext) ctx;
				this.ctx.controller.addAndCommitTransaction(this);
				done = true;
				return;
			} else if (ctx instanceof DropContext) {
				DropContext dropContext = (DropContext) ctx;
				if (dropContext.sameTable) {
					HeadlineFacade ref = (HeadlineFacade) dropContext.targetElements.get(0);// take the first target headline for reference
					TransactionalList<HeadlineFacade> list = ref.controller.headlines;
					// Locking the list makes the first snapshot, the reorder and the second
					// snapshot one step with respect to other code that locks the same list.
					synchronized (list) {
						List<HeadlineFacade> oldSequence = new LinkedList<>(list);
						int pos = list.indexOf(ref);
						// Groups all removals and inserts into one transaction of the list.
						list.startTransaction();
						for (Object o : dropContext.sourceElements)
							list.remove(o);
						// Clamps the position after the removals. For example, with [A,B,C,D],
						// reference D at 3 and A,B dropped, the list becomes [C,D] and pos becomes
						// 2, so the result is [C,D,A,B].
						pos = Math.min(pos, list.size());
						for (Object o : dropContext.sourceElements)
							list.add(pos++,(HeadlineFacade) o);
						list.commitTransaction();
						List<HeadlineFacade> newSequence = new LinkedList<>(list);
						// A drop that leaves the order unchanged creates no undo entry.
						// Registration is deferred with FXRunner.runLater rather than done while
						// the lock is held.
						if (!CollectionsUtil.equals(oldSequence, newSequence))
							FXRunner.runLater(()->registerSequence(ref.controller,0,oldSequence,newSequence));
					}	
				}
			}
	}

	@Override
	public void undo() {
		if (done!=null && done) {
			TransactionalList<HeadlineFacade> list = ctx.controller.headlines;
			synchronized (list) {
				list.startTransaction();
				// set overwrites positions in place, so this relies on the stored sequence being
				// no longer than the current list.
				for (int i=ctx.from;i<ctx.oldSequence.size();i++)
					list.set(i,ctx.oldSequence.get(i));
				list.commitTransaction();
			}
			done = false;
		}
	}

	@Override
	public void redo() {
		if (done!=null && !done) {
			TransactionalList<HeadlineFacade> list = ctx.controller.headlines;
			synchronized (list) {
				list.startTransaction();
				for (int i=ctx.from;i<ctx.newSequence.size();i++)
					list.set(i,ctx.newSequence.get(i));
				list.commitTransaction();
			}
			done = true;
		}
	}

	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.hlSequenceChanged;
	}
	
	/**
	 * Carries the controller, the start index and both sequences from a drop to the job that
	 * records the undo entry.
	 */
	private static class MoveContext extends JobContext {
		private TableConfigController controller;
		private int from;
		private List<HeadlineFacade> oldSequence;
		private List<HeadlineFacade> newSequence;
		
		public MoveContext(TableConfigController controller, int from, List<HeadlineFacade> oldSequence, List<HeadlineFacade> newSequence) {
			this.controller = controller;
			this.from = from;
			this.oldSequence = oldSequence;
			this.newSequence = newSequence;
		}
	}

}
