package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.scene.Node;

/**
 * Outsources frequent functions of the jobs.
 *
 */
public class ConfigViewJobSupport {

	/**
	 * Extracts the appropriate controller instance from the context.
	 * @param ctx current job context.
	 * @return controller.
	 */
	public static TableConfigController getController(JobContext ctx) {
		// The primary element may be the controller itself or a facade that references it. Any
		// other element type falls back to the active table area of the context's window.
		Object element = ctx.getPrimaryElement();
		if (element instanceof TableConfigController ) {
			return (TableConfigController) element;
		} else if (element instanceof LineFacade) {
			return ((LineFacade)element).controller;
		} else if (element instanceof ColumnFacade) {
			// A column facade reaches the controller only through its container.
			return ((ColumnFacade)element).container.controller;
		} else if (element instanceof HeadlineFacade) {
			return ((HeadlineFacade)element).controller;
		}
		// From the main menu the controller is the one of the window's active table.
		Object area = OpenTableConfigDialogJob.COMMAND.getArea(ctx);
		return area instanceof ModelTreeTableArea ? ((ModelTreeTableArea) area).getTree().config : null;
	}
	
	/**
	 * In the curtain's own menu the primary element is the configuration, no line: the lines are
	 * those of the type whose row was clicked.
	 * @param ctx current job context.
	 * @return the lines of the clicked row's type, or null if the job was not started on a type row.
	 */
	public static List<LineFacade> linesOfClickedRow(JobContext ctx) {
		if (ctx.event == null || !(ctx.event.getTarget() instanceof Node)) {
			return null;
		}
		Object row = PropertyUtil.findPropertyValue((Node) ctx.event.getTarget(), DynamicJobContext.ELEMENT_KEY);
		if (!(row instanceof ColumnsContainerFacade)) {
			return null;
		}
		ColumnsContainerFacade container = (ColumnsContainerFacade) row;
		return CollectionsUtil.filter(container.controller.lineRules.getElementsWithoutNew(),
				l -> l.getResultingType() == container.getTd());
	}
	
	/**
	 * Extracts the editable property from the controller instance.
	 * @param ctx current job context.
	 * @return property (null if the appropriate controller instance can not be found).
	 */
	public static BooleanBinding getEditableProperty(JobContext ctx) {
		TableConfigController controller = getController(ctx);
		return controller != null ? controller.getEditableProperty() : null;
	}
	
    /**
     * Checks if a job has to be disabled based on the editable state of the view.
     * The disable notification is based on a weak listener.
     *
     * @param ctx current job context.
     */
    public static void checkEditable(JobContext ctx) {
		//Skip if an enablement binding is already registered.
    	for (Object o : ctx.listeners) {
    		// Any BooleanBinding among the listeners counts as an existing enablement, so repeated
    		// checks register the editable binding at most once.
    		if (o instanceof BooleanBinding) {
    			return;
    		}
    	}
    	// Without a controller nothing is registered, and the job's enablement stays as it is.
    	TableConfigController controller = getController(ctx);
    	if (controller != null) {
    		ctx.addWeakEnablement(controller.getEditableProperty());
    	}
    }
}
