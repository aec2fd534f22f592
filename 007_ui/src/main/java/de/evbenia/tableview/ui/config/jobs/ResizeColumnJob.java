/*
 * Records headline width changes as undoable transactions and merges a burst of changes to one
 * headline into a single entry. registerWidth creates a transaction only when no active job exists
 * for that headline, and each job clears active after 5 seconds. undo and redo swap the headline's
 * width with oldWidth. Cover jobs have no headline and delegate to the base transaction when
 * operations were added between registerCover and commitCover.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;

import java.util.Timer;
import java.util.TimerTask;

/** Widths of columns/headlines */

public class ResizeColumnJob extends Transaction {
	
	public static final CommandType COMMAND = new CommandType(ResizeColumnJob.class);
	/**
	 * The job that further width changes are merged into, or null when the next change starts a
	 * new one.
	 */
	private static ResizeColumnJob active;
	
	public HeadlineFacade hl;
	public int oldWidth;
	
	public static void registerWidth(HeadlineFacade hl, int oldWidth) {
		synchronized (ResizeColumnJob.class) {
			// Resizing a different headline ends merging. Dragging A and then B within 5 seconds
			// gives two entries.
			if (active!=null && active.hl!=hl)
				active = null;
			// While a job is active, later calls are ignored, so undo restores the width from
			// before the burst.
			if (active==null)
				hl.controller.addAndCommitTransaction(active = new ResizeColumnJob(hl,oldWidth));
		}
	}
	
	public static void registerCover(TableConfigController controller) {
		controller.addTransaction(new ResizeColumnJob(null,0));
	}
	
	public static void commitCover(TableConfigController controller) {
		controller.commitTransaction();
		active = null;
	}

	public ResizeColumnJob(HeadlineFacade hl, int oldWidth) {
		this.hl = hl;
		this.oldWidth = oldWidth;
		// after a while, further width changes start a new transaction
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized(ResizeColumnJob.class) {
					if (active==ResizeColumnJob.this)
						active = null;
					timer.cancel();
				}
			}
		},5000);
	}
	
	public boolean isPopulated() {
		// A cover with no operations and no headline counts as empty.
		if (!hasOperations() && hl==null)
			return false;
		return true;
	}

	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.hlWidthChanged;
	}
	
	@Override
	public void undo() {
		if (hasOperations())
			super.undo();
		else
			doChange();
	}

	@Override
	public void redo() {
		if (!hasOperations())
			doChange();
		else
			super.redo();
	}
	
	/**
	 * Swapping lets one method serve both undo and redo. For example, with width 100 and oldWidth
	 * 80, the width becomes 80 and oldWidth becomes 100, and the next call restores 100.
	 */
	private void doChange() {
		int w = hl.getWidth();
		hl.setWidth(oldWidth);
		oldWidth = w;
	}

}
