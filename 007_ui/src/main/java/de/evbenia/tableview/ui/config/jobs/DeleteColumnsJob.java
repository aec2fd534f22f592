/*
 * Marks the selected table columns as deleted and records the step for undo. Each selected element
 * is either a tree table column whose user data is its headline facade, or a headline facade
 * itself, and every headline found is flagged deleted and kept in hls. Undo clears the flag in one
 * transaction on the controller's headline list and refills the cells of the restored columns;
 * redo sets the flag again. Both reverse hls first, so undo walks the headlines last to first and
 * redo in the original order.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.control.TreeTableColumn;

/**
 * A job that deletes the selected columns.
 *
 */
public class DeleteColumnsJob extends Transaction  {
	
	{
		sameThread = false;
		hls = new LinkedList<>();
	}

	/**
	 * The command type.
	 */
	public static final CommandType COMMAND = new ListeningCommandType(
			DeleteColumnsJob.class,
			(ctx,prim) -> {
    			// Registers the editable binding once per context, then enables the command only
    			// when the primary element is a column or a headline.
    			ConfigViewJobSupport.checkEditable(ctx);
    			return prim instanceof TreeTableColumn || prim instanceof HeadlineFacade;
    		});
	
    /**
     * List of headlines to be deleted / to be restored after undo operation.
     */
    private List<HeadlineFacade> hls;
	
	/**
	 * {@inheritDoc}
	 */
	public void execute(JobContext ctx) {
		for (Object o : new LinkedList<>(ctx.getElements())) {
			HeadlineFacade hl = null;
			if (o instanceof TreeTableColumn) {
				// A column without headline user data yields null here and is skipped below.
				hl = (HeadlineFacade)((TreeTableColumn<?, ?>)o).getUserData();
			} else if (o instanceof HeadlineFacade) {
				hl = (HeadlineFacade)o;
			}
			if (hl != null) {
				hl.setDeleted(true);
	    		hls.add(hl);
			}
		}
		if (!hls.isEmpty()) {
			// The job is registered only when at least one headline was flagged, so undo and redo
			// can take the controller from hls.get(0).
			hls.get(0).controller.addAndCommitTransaction(this);
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void undo() {		
		Collections.reverse(hls);
	
    	TransactionalList<HeadlineFacade> list = hls.get(0).controller.headlines;
    	synchronized (list) {
    		list.startTransaction();
			for (HeadlineFacade hl : hls) {
				hl.setDeleted(false);
			}
			list.commitTransaction();
    	}
    	// The cells of the restored columns are filled again, as after a change of their rule.
    	for (HeadlineFacade hl : hls)
    		for (ColumnsContainerFacade container : hl.controller.containers)
    			if (container.getColumn(hl) != null)
    				hl.controller.updateColumnContent(container.getColumn(hl), false);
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
				hl.setDeleted(true);
			}
			list.commitTransaction();
    	}
	}	

	/**
	 * {@inheritDoc}
	 */
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.hlDeleted;
	}

}
