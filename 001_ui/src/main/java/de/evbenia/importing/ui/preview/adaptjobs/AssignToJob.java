package de.evbenia.importing.ui.preview.adaptjobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.entities.CellStatus;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.process.EvaluationException;

/**
 * Using this command the corresponding {@link ImportController} is instructed to assign to the related
 * {@link ImportElementWrapper} the given {@link TypedElement}. The merge criteria and the children of the
 * line are updated. Furthermore the enclosing {@link WorkbenchWindow} is closed.
 * The new {@link TypedElement} is communicated via the primary job context element. A {@link CellStatus}
 * is needed in addition.
 */
public class AssignToJob extends Job { 
	
	public AssignToJob() { sameThread = false; }
	
	public static final CommandType COMMAND = new CommandType( AssignToJob.class);
		
	@Override
	public void execute( JobContext ctx) {
		ImportController controller =  (ImportController)
				PropertyUtil.findPropertyValue( ctx.anchor, ImportController.class);
		CellStatus status = (CellStatus) PropertyUtil.findPropertyValue( ctx.anchor, CellStatus.class);
		Object prim = ctx.getPrimaryElement();
		// A primary element that is not an IElement becomes null and fails the TypedElement test,
		// so only the window is closed.
		IElement element = (prim instanceof IElement) ? (IElement) prim : null;
		
		if( element instanceof TypedElement) {
		
			TypedElement te = (TypedElement) element;
			CellWrapper cell = status.cell;
			LineWrapper line = cell.line;
			ImportElementWrapper wrapper = status.wrapper;
			
			// When the segment type matches, line.validRaw is emptied and the type-filter mismatch
			// flag is cleared.
			if( wrapper.segment.getType() == te.getType()) {
				line.validRaw.clear();
				line.typeFilterDoesNotMatch = false;
			}
			
			// Relations are allowed again before the new element is set.
			wrapper.allowNewRelation();
			try {
				
				// Order matters: merge criteria and children are updated only after the element
				// has been set. An EvaluationException skips both steps, and its problems are
				// logged.
				wrapper.setElement( te);	
				controller.deleteUnassignedMergeCriteria( line, cell);			
				controller.reassignChildren( line);				
			} catch( EvaluationException e) {			
				Logger.logMessage( e.getProblems());
			}
		}
		
		((WorkbenchWindow) PropertyUtil.findPropertyValue( ctx.anchor, WorkbenchWindow.class)).close();
	}

}
