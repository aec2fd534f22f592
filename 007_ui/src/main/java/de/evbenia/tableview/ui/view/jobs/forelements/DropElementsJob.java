package de.evbenia.tableview.ui.view.jobs.forelements;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TreeTableCell;

/**
 * Links dragged lines to a drop target, either relative to the target line or into the target
 * cell.
 */
public class DropElementsJob extends Job {
	

	public DropElementsJob(){
		sameThread = false;
	}

	public static final CommandType COMMAND = new CommandType(DropElementsJob.class);
	
	/**
	 * Context which passes all necessary information about the drop operation to the job instance.
	 *
	 */
	public static class DropContext extends JobContext{
		// pos determines where the dropped elements are placed relative to the drop target

		static final int LINK_TO_CELL = 1; //drop to cell
		static final int LINK_LINE_BELOW = 2; //drop below line
		static final int LINK_SIBLING = 3; //drop above line but not to the first position
		static final int LINK_REPLACE = 4; //replace mode enabled

		/**
		 * Values for pos. They are compared with ==, never combined as bits.
		 */
		public static final int SELECT =  1;
		public static final int INSERT_BEFORE = 2;
		public static final int INSERT_AFTER = 4;

		public TreeStructure tree; // tree view / its underlying model
		public TreeTableCell<LineElement, CellElement> cell; // drop target
		public List<LineElement> sourceLines; // dragged lines (source)
		public List<Object> targetCells; // focused cells (target) - primary and possible other
		public boolean copy; // if true, we want to copy rather that to move elements
		public boolean replace; //if true, we want to replace the drop target rather than to add elements
		public int pos; //see above

		/**
		 * Creates a new context instance for DropElementsJob.
		 * @param sourceLines dragged lines
		 * @param targetCells focused cells
		 */
		public DropContext(List<LineElement> sourceLines, List<Object> targetCells) {
			this.sourceLines = sourceLines;
			this.targetCells = targetCells;
		}
	}


	@Override
	public void execute(JobContext jobCtx) {
		if (jobCtx instanceof DropContext){
			DropContext ctx = (DropContext) jobCtx;
			handleDropedElements(ctx.sourceLines, ctx.targetCells, ctx.copy, ctx.replace, ctx.pos, ctx.tree, ctx.cell);
		}
	}


	/**
	 * First tries to link relative to the target row. If that fails for SELECT, it retries as a
	 * sibling. Then it falls back to linking into the focused cells. Problems from both attempts
	 * are merged.
	 */
	private void handleDropedElements(List<LineElement> sourceLines, List<Object> targetCells, boolean copy, 
			boolean replace, int pos, TreeStructure tree, TreeTableCell<LineElement, CellElement> cell){

		List<EvaluationResultSegment> sources = 
				sourceLines.stream().map(l -> l.getData()).collect(Collectors.toList());

		LinkElementsJob.LinkEntry entry =  new LinkElementsJob.LinkEntry(null);
		Message problems = null;

		/*
		 * Logic for dropping relative to a line 
		 */
		LineElement base = cell.getTreeTableRow().getItem();	

		boolean prepared = false;

		if (base != null && base.getData() != null){
			try {
				// Requires at least one dragged line; the first source's type drives the cascade.
				EvaluationResultSegment cascade = 
						tree.changer.getLineRelationCascade(sources.get(0), base, pos == DropContext.SELECT, replace);
				// SELECT passes (false, true), INSERT_BEFORE passes (true, false) and INSERT_AFTER
				// passes (true, true).
				entry.prepare(base.getData(), cascade, sources, pos != DropContext.SELECT, pos != DropContext.INSERT_BEFORE, 
						replace ? DropContext.LINK_REPLACE : DropContext.LINK_LINE_BELOW);
				prepared = true;
				entry.copy = copy;
			} catch (EvaluationException e) { 
				// when dropped on a cell, fall back to linking as sibling
				if (pos == DropContext.SELECT) {
					try {
						EvaluationResultSegment cascade = tree.changer.getLineRelationCascade(
								sources.get(0), base, false, replace);
						entry.prepare(base.getData(), cascade, sources, false, true,
								DropContext.LINK_SIBLING);
						prepared = true;
						entry.copy = copy;
					} catch (EvaluationException ee) {
						problems = ee.getProblems();
					}
				} else {
					problems = e.getProblems();
				}
			}
		}

		CellElement focusCell = cell.getItem();
		// Without a target cell item, dropping on the cell itself is not possible.
		if (focusCell == null && !prepared && pos == DropContext.SELECT){
			return;
		}

		/*
		 * Logic for dropping on a single cell
		 */

		if (!prepared && pos == DropContext.SELECT){
			// Dropping on an unselected cell replaces the caller's target list with that cell
			// alone.
			if (!targetCells.contains(focusCell)){
				targetCells.clear();
				targetCells.add(focusCell);
			}

			TypeDefinition td = sources.get(0).getType();

			try{
				CellElement cellElement = (CellElement) targetCells.get(0);
				EvaluationResultSegment cascade = tree.changer.getRelateCascade(td, cellElement.line, 
						cellElement.column);
				
				// A count mismatch forces copying, e.g. one source dropped on three cells.
				if(targetCells.size() != sources.size()){
					copy = true;
				}
				
				entry.prepare(targetCells, cascade, sources, copy, DropContext.LINK_TO_CELL);

				prepared = true;
			} catch (EvaluationException ee){
				// accumulate problems and notify user
				if (problems == null){
					problems = ee.getProblems();
				} else {
					// Both failures are wrapped under one CannotDrop info message.
					Message cover = Message.createInfoMessage(EvaluationMessage.CannotDrop);
					cover.add(problems);
					cover.add(ee.getProblems());
					problems = cover;
				}
			}
		}

		if (prepared){ // run
			entry.tree = tree;
			entry.ref = (TreeLine) cell.getTreeTableRow().getTreeItem(); 
			entry.run();
		} else { // notify user
			if (problems != null){
				Logger.showEditingProblems(problems);
			}
		}
	}
}
