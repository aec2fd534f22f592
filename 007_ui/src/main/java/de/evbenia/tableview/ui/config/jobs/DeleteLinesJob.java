/*
 * Marks the selected lines as deleted, skipping the root rule and lines that are still new, and
 * records the step for undo. The done field moves from null to true to false: execute acts only
 * while it is null, undo only when it is true and redo only when it is false, so a repeated
 * execute or a doubled undo does nothing. Each pass wraps the flag changes in one transaction on
 * the line rules list of the first deleted line's controller.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.LineFacade;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A job that deletes the selected lines.
 *
 */
public class DeleteLinesJob extends Transaction {
	
	{
		sameThread = false;
		deletedLines = new LinkedList<>();
	}

	/**
	 * The command type.
	 */
	public static final CommandType COMMAND = new ListeningCommandType(
			DeleteLinesJob.class,
			(ctx,prim) -> {
    			ConfigViewJobSupport.checkEditable(ctx);
    			// Uses the same exclusion as execute: root rules and new lines are never offered
    			// for deletion.
    			return prim instanceof LineFacade && !((LineFacade)prim).isRootRule() && !((LineFacade)prim).isNew();
    		});

    /**
     * There are two redo operations for this transaction: that in {@link #execute(JobContext)} and {@link #redo()}. 
     * This field helps to decide if the deletion is necessary.
     */
	private Boolean done;

    /**
     * List of deleted lines.
     */
    private List<LineFacade> deletedLines;
	
	/**
	 * {@inheritDoc}
	 */
	public void execute(JobContext ctx) {
		if (done == null) {
			List<Object> elements = new LinkedList<>(ctx.getElements());
			// The first element must be a line, because its controller's line rules open the
			// transaction that covers the whole loop.
			if (!elements.isEmpty() && (elements.get(0) instanceof LineFacade)) {
				((LineFacade)elements.get(0)).controller.lineRules.startTransaction();
				for (Object o : elements) {
					LineFacade line = null;
					if (o instanceof LineFacade) {
						line = (LineFacade)o;
						if (line.isRootRule() || line.isNew()) {
							line = null;
						}
					}
					if (line != null) {
						line.setDeleted(true);
			    		deletedLines.add(line);
					}
				}
				((LineFacade)elements.get(0)).controller.lineRules.commitTransaction();
				// If nothing was deleted, done stays null and the job is not registered for undo.
				if (!deletedLines.isEmpty()) {
					deletedLines.get(0).controller.addAndCommitTransaction(this);
					done = true;
				}
			}
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void undo() {
		if (done != null && done) {
			// Reversing on each pass makes undo restore the lines last to first and redo delete
			// them again in the first order.
			Collections.reverse(deletedLines);		
			deletedLines.get(0).controller.lineRules.startTransaction();
			for (LineFacade hl : deletedLines) {
				hl.setDeleted(false);
			}
			deletedLines.get(0).controller.lineRules.commitTransaction();
			done = false;
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void redo() {		
		if (done != null && !done) {
			Collections.reverse(deletedLines);		
			deletedLines.get(0).controller.lineRules.startTransaction();
			for (LineFacade hl : deletedLines) {
				hl.setDeleted(true);
			}
			deletedLines.get(0).controller.lineRules.commitTransaction();
			done = true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.lineDeleted;
	}
}
