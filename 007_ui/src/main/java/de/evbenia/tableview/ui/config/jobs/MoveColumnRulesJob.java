/*
 * Reorders columns when columns are dropped onto a column of the same table, and records the
 * change as an undoable transaction. execute snapshots the container's headline-to-column map,
 * builds a new map with moveColumns, applies it with setColumnSequence and commits itself to the
 * controller. undo and redo switch between the two stored maps. Drops that come from another table
 * are passed on to DropNavigationPathsJob.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.jobsupport.DropContext;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.jobs.DropNavigationPathsJob;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** A job that changes the sequence of columns */
public class MoveColumnRulesJob extends Transaction {
	
	public static final CommandType COMMAND = new CommandType(MoveColumnRulesJob.class);
	
	/**
	 * Holds three states: null before the first execute, true while the move is applied, and false
	 * after undo.
	 */
	private Boolean done;
	/**
	 * Holds the mapping from before the move, which undo restores.
	 */
	private Map<HeadlineFacade,ColumnFacade> origMap;
	private Map<HeadlineFacade,ColumnFacade> newMap;
	private ColumnsContainerFacade container;

	public void execute(JobContext ctx) {
		// Only the first execute on an instance acts, so running it again on the same instance
		// does nothing.
		if (done==null && ctx instanceof DropContext) {
			DropContext dropContext = (DropContext) ctx;
			if (dropContext.sameTable) {
				ColumnFacade ref = (ColumnFacade) dropContext.targetElements.get(0);// take the first target column for reference
				List<ColumnFacade> toBeMoved = new LinkedList<>();
				container = ref.container;
				origMap = new HashMap<>(container.columnsMap);
				
				TypeDefinition td = ref.getTd();
				for (Object o : dropContext.sourceElements) {
					ColumnFacade toMove = (ColumnFacade) o;
					// Columns are compared by identity of their TypeDefinition, so a dropped
					// column of another type stays where it is.
					if (toMove.getTd()==td)
						toBeMoved.add(toMove);
				}
				
				moveColumns(toBeMoved,ref);
				
				container.setColumnSequence(newMap);
				
				// The new order is already applied when the transaction is committed, and setting
				// done afterwards makes undo possible.
				container.controller.addAndCommitTransaction(this);
				done = true;
				return;
			}
			// A drop from another table is handed on as a navigation-path drop instead of a
			// reorder.
			DropNavigationPathsJob.COMMAND.execute(ctx);
		}
	}
	
	private void moveColumns(List<ColumnFacade> toBeMoved, ColumnFacade ref) {
		newMap = new HashMap<>();
		// The position is taken in the original list, before the moved columns are taken out.
		int pos = this.container.columns.indexOf(ref);
		LinkedList<ColumnFacade> waiting = CollectionsUtil.getLinkedListCopy(this.container.columns);
		waiting.removeAll(toBeMoved);
		// Taking the moved columns out can shorten the list below pos. For example, with columns
		// [A,B,C,D], reference D (pos 3) and A,B moved, waiting is [C,D] of size 2, so the columns
		// are inserted at 2, giving [C,D,A,B].
		waiting.addAll(Math.min(pos,waiting.size()),toBeMoved);

		// assign the reordered columns to the headlines in sequence
		CollectionsUtil.loopOnce(container.controller.headlines,
									 hl->newMap.put(hl, waiting.removeFirst()));
	}

	@Override
	public void undo() {
		if (done!=null && done) {
			container.setColumnSequence(origMap);
			done = false;
		}
	}

	@Override
	public void redo() {
		if (done!=null && !done) {
			container.setColumnSequence(newMap);
			done = true;
		}
	}

	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.columnSequenceChanged;
	}

}
