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
import de.evbenia.model.evaluation.process.EvaluationException;

/**
 * 
 * A cell may have a pending status that describes how the
 * associated value should be persisted.
 * The {@link CellStatus} utilizes a {@link ImportElementWrapper}
 * for tracking. In particular the wrapper has a method for switching
 * the <i>assigned</i> state. 
 * If the assigned state was not switched and the relation cannot
 * be switched either, the merge criterion of the wrapper is returned
 * back to the unassigned elements of the line and a new element
 * is requested. 
 * 
 *
 */

public class UnassignJob extends Job {

  public UnassignJob() {
    super();
    sameThread = false;
  }

  public static final CommandType COMMAND = new CommandType(UnassignJob.class);
  
  @Override
  public void execute(JobContext ctx) {
  
    ImportController controller = (ImportController) PropertyUtil.findPropertyValue(ctx.anchor, ImportController.class);
    CellStatus status = (CellStatus) ctx.getPrimaryElement();
    // If the wrapper can switch its assigned state, the job ends here: no status refresh, and the
    // window stays open.
    if (status.wrapper.switchAssignedToNewState()) {
      return;
    }
    
    if (!status.canUnrelate()) {
      LineWrapper line = status.cell.line;
      ImportElementWrapper wrapper = status.wrapper;
      // A missing or deleted merge criterion is not returned to the line. Only the cell refresh
      // below happens.
      if (wrapper.mergeCriterion != null && !(wrapper.mergeCriterion.isDeleted())) {
        // The criterion goes back to the line's unassigned elements before the element is unset
        // and a new one is requested.
        line.unassigned.add(wrapper.mergeCriterion);
        wrapper.unsetElement();
        controller.requestNewElement(line, wrapper);
        try {
          controller.reevaluateLine(line);
        } catch (EvaluationException e) {
          // An evaluation failure is only logged. The cells are still refreshed and the window
          // still closes.
          Logger.logMessage(e.getProblems());
        }
      }
      
      // Every cell of the line is refreshed, not just this one, whether or not a criterion was
      // returned.
      for (final CellWrapper cell : line.getAllCellWrappers()) {
        cell.updateStatus();
      }
    } else {
      status.switchRelationState();
    }
    status.updateStatus();
    ((WorkbenchWindow) PropertyUtil.findPropertyValue(ctx.anchor, WorkbenchWindow.class)).close();
  }
}
