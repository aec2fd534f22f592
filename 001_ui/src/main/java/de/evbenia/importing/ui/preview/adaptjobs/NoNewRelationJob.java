package de.evbenia.importing.ui.preview.adaptjobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.entities.CellStatus;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.model.evaluation.process.EvaluationException;

/**
 * The no-new-relation state of the {@link ImportElementWrapper} associated with the invoking cell
 * is switched. If requested, the assigned element is released, then the {@link CellStatus} is
 * updated and the enclosing {@link WorkbenchWindow} is closed.
 */
public class NoNewRelationJob extends Job { 
	
	public NoNewRelationJob() { sameThread = false; }
	
	public static final CommandType COMMAND = new CommandType( NoNewRelationJob.class);
		
	@Override
	public void execute( JobContext ctx) {
		
		ImportController controller = 
				(ImportController) PropertyUtil.findPropertyValue( ctx.anchor, ImportController.class);
		CellStatus status = (CellStatus) ctx.getPrimaryElement();
		
		// The element is released only when the switch returns true. The cell status is refreshed
		// in either case.
		if( status.wrapper.switchNoNewRelationState()) unAssignElement( status, controller);
		status.updateStatus();

		((WorkbenchWindow) PropertyUtil.findPropertyValue( ctx.anchor, WorkbenchWindow.class)).close();
	}
 
	/**
	 * Used to undo the assignment of the {@link ImportElementWrapper}.
	 * By doing so a new element can be created (using {@link ImportController#requestNewElement(LineWrapper, ImportElementWrapper)})
	 * then.
	 * @param status invoking {@link CellStatus}
	 * @param controller current {@link ImportController}
	 * 
	 * @see ImportElementWrapper#switchAssignedToNewState()
	 * @see CellStatus#switchRelationState()
	 * @see ImportElementWrapper#mergeCriterion
	 * @see LineWrapper#unassigned
	 * @see ImportElementWrapper#unsetElement()
	 * @see ImportController#requestNewElement(LineWrapper, ImportElementWrapper)
	 */
	public void unAssignElement( CellStatus status, ImportController controller) {
		// If switching the assigned-to-new state returns true, nothing else is undone.
		if( status.wrapper.switchAssignedToNewState()) return;
			
		// A relation that can be unrelated is simply switched. Otherwise the merge criterion is
		// handed back to the line.
		if( status.canUnrelate()) {
			status.switchRelationState();
		} else {
			LineWrapper line = status.cell.line;
			ImportElementWrapper wrapper = status.wrapper;
			
			// Without a merge criterion there is nothing to release, and the line is left as is.
			if( wrapper.mergeCriterion != null) {
				// The criterion goes into the line's unassigned set before the element is unset
				// and a new one is requested. The line is then re-evaluated, and evaluation
				// problems are logged rather than thrown.
				line.unassigned.add( wrapper.mergeCriterion);
				wrapper.unsetElement();
				controller.requestNewElement( line, wrapper);
				
				try {			
					controller.reevaluateLine( line);
				} catch( EvaluationException e) {			
					Logger.logMessage( e.getProblems());
				}
			}
		}
	}

}
