package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.control.TreeTableColumn;

/**
 * A job that inserts columns. It calls the appropriate method in the table config controller and applies
 * it as transaction once. Undo and redo are implemented by (de)activation of the inserted headline facades.
 *
 */
public class InsertColumnsJob extends Transaction {
	
	{
		sameThread = false;
		hls = new LinkedList<>();
	}

	/**
	 * The command type.
	 */
	public static final CommandType COMMAND = new ListeningCommandType(
			InsertColumnsJob.class,
			(ctx,prim) -> {
    			ConfigViewJobSupport.checkEditable(ctx);
    			return prim instanceof TreeTableColumn || prim instanceof HeadlineFacade;
    		});
	
    /**
     * List of inserted headlines (deleted on undo, restored on redo).
     */
    public final List<HeadlineFacade> hls;
	
	/**
	 * {@inheritDoc}
	 */
	public void execute(JobContext ctx) {
		// The first column or headline is the insertion reference. Each further headline facade
		// adds one column, while other columns are not counted. A reference plus two more selected
		// headlines inserts three columns.
		HeadlineFacade ref = null;
		int count = 1;
		for (Object o : ctx.getElements()) {
			if (ref == null) {
				if (o instanceof TreeTableColumn) {
					ref = (HeadlineFacade)((TreeTableColumn<?, ?>)o).getUserData();
				} else if (o instanceof HeadlineFacade) {
					ref = (HeadlineFacade)o;
				}
			}
			if (o instanceof HeadlineFacade && o != ref) {
				count++;
			}
		}
		
		// Without a reference nothing is inserted and the job is not recorded.
		if (ref != null) {
			// The job is registered before insertColumn and committed after it, so the inserted
			// headlines belong to this transaction.
			ref.controller.addTransaction(this);
			hls.addAll(ref.controller.insertColumn(ref, count));		
			ref.controller.commitTransaction();
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void undo() {		
		// The list is reversed on every undo and redo, so each pass walks the headlines in the
		// opposite order to the previous one.
		Collections.reverse(hls);
	
    	TransactionalList<HeadlineFacade> list = hls.get(0).controller.headlines;
    	synchronized (list) {
    		// All flag changes are grouped into one list transaction while the list's lock is
    		// held.
    		list.startTransaction();
			for (HeadlineFacade hl : hls) {
				hl.setDeleted(true);
			}
			list.commitTransaction();
    	}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void redo() {		
		Collections.reverse(hls);
	
    	TransactionalList<HeadlineFacade> list = hls.get(0).controller.headlines;
    	synchronized (list) {
    		list.startTransaction();
			for (HeadlineFacade hl : hls) {
				hl.setDeleted(false);
			}
			list.commitTransaction();
    	}
	}

	/**
	 * {@inheritDoc}
	 */
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.hlCreated;
	}	
}
