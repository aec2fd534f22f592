package de.evbenia.importing.ui.preview.adaptjobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.controls.table.TreeTableJobContext;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.entities.CellStatus;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.process.EvaluationException;

import java.util.List;

/**
 * The cells of all selected lines sharing the column mapping of the invoking cell are re-set
 * to their original state i.a.w. {@link CellWrapper#resetToOriginalValue()}. For cells with
 * direct merge criteria the related cells are adapted as well. 
 */
public class ResetToOriginalJob extends Job {
		
	public ResetToOriginalJob() { sameThread = false; }
	
	public static final CommandType COMMAND = new CommandType( ResetToOriginalJob.class);
	
	@Override
	public void execute( JobContext ctx) {
		
		TreeTableJobContext<LineWrapper> tableCtx = (TreeTableJobContext<LineWrapper>)
				PropertyUtil.findPropertyValue( ctx.anchor, "table-context");
		ImportController controller =  (ImportController)
				PropertyUtil.findPropertyValue( ctx.anchor, ImportController.class);
		CellStatus status = (CellStatus) ctx.getPrimaryElement();
		
		List<LineWrapper> lines = tableCtx.getSelectedLines( false);	

		if( status.cell != null) {
			CellWrapper cell;
			for( LineWrapper line : lines) {
				cell = line.getCell( status.cell.cm);	
				if( cell != null) {
					cell.resetToOriginalValue();
					// Only cells with direct merge criteria need their related element wrapper
					// reset. Other cells just restore their value.
					if( cell.hasDirectMergeCriteria()) adaptRelationCells( line, cell , controller);
				}
			}
		}
		
		((WorkbenchWindow) PropertyUtil.findPropertyValue( ctx.anchor, WorkbenchWindow.class)).close();		
	}
		
	/**
	 * The corresponding related {@link ImportElementWrapper} is reset to avoid any changes z.v. 
	 * model elements and created merge criteria as well as elements. The merge criteria is reset
	 * and the original element is assigned again.
	 * @param line cells' {@link LineWrapper}
	 * @param cell related {@link CellWrapper}
	 * @param controller current {@link ImportController}
	 * 
	 * @see CellWrapper#hasDirectMergeCriteria()
	 * @see LineWrapper#valid
	 * @see LineWrapper#validRaw
	 * @see ImportController#prepareValidElements(LineWrapper, MergeCriterion)
	 * @see ImportElementWrapper#mergeKey
	 * @see CellWrapper#getOriginal()
	 * @see LineWrapper#getAllCellWrappers()
	 * @see CellWrapper#getElementWrapper()
	 * @see ImportController#fillValue(CellWrapper)
	 * @see CellWrapper#updateStatus()
	 */
	private void adaptRelationCells( LineWrapper line, CellWrapper cell, ImportController controller) {
		ImportElementWrapper wrapper = cell.getElementWrapper();
		MergeCriterion mc = wrapper.mergeCriterion;
		// The merge criterion is dropped from both valid sets before valid elements are prepared
		// anew for it.
		line.valid.remove( mc);
		line.validRaw.remove( mc);
		controller.prepareValidElements( line, mc);
		
		// mergeKey works as a marker that flips between EMPTY_RELATION and WAS_EMPTY_RELATION. Any
		// other key causes the original element to be reassigned.
		if( "EMPTY_RELATION".equals( wrapper.mergeKey)) {
			wrapper.mergeKey = "WAS_EMPTY_RELATION";
		} else if( !"WAS_EMPTY_RELATION".equals( wrapper.mergeKey)) {
			IElement original = cell.getOriginal();
			// The element to restore is the parent of the original segment. An original that is
			// not a segment assigns null.
			EvaluationResultSegment segment = (original instanceof EvaluationResultSegment) ?
					((EvaluationResultSegment) original).getParent() : null;
			// This is cleared so the restored element is not treated as auto-assigned.
			wrapper.setAutoAssigned( false);
			setElement( wrapper, segment);
			
			// Every cell of the line sharing this wrapper shows the same element, so each gets its
			// value refilled and its status updated.
			for( CellWrapper other : line.getAllCellWrappers()) {
				if( other.getElementWrapper() == wrapper) {
					controller.fillValue( other);
					other.updateStatus();
				}
			}
		} else {
			wrapper.mergeKey = "EMPTY_RELATION";
		}
		// The invoking cell's status is updated in every branch.
		cell.updateStatus();
	}
	
	private void setElement( ImportElementWrapper wrapper, IElement value) {
		// Evaluation failures are printed, not propagated, so the reset carries on.
		try {
			wrapper.setElement( value);
		} catch( EvaluationException e) {
			e.printStackTrace();
		}
	}
	
}
