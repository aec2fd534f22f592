package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.collections.MapOfSets;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.LineFacade;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ObservableValue;

/**
 * Command enables context menu task "Change rule editability" for
 * rule editability.
 *
 */
public class ChangeLineRuleEditabilityJob extends Transaction {

	public ChangeLineRuleEditabilityJob() {
		this.sameThread = false; 
	}
	
	/**
	 * Job contexts waiting for new elements to be used, per element.
	 */
	private static MapOfSets<ManagedElement, JobContext> newElements = new MapOfSets<>();

	/**
	 * Last line facade the toggle state was bound to.
	 */
	private static LineFacade facade;
	
	/**
	 * Each evaluation rebinds the toggle state to every line facade it meets up to the first
	 * non-new one, so the last binding wins.
	 */
	public static final CommandType COMMAND = new ListeningCommandType(ChangeLineRuleEditabilityJob.class, (ctx, prim) -> {
		boolean showIcon = false;
		
		for (Object o : ctx.getElements()) {
			if (o instanceof LineFacade) {
				facade = (LineFacade) o;
				ctx.toggled.bind((ObservableValue<? extends Boolean>) facade.editableProperty());
				
				ConfigViewJobSupport.checkEditable(ctx);
			
				// The icon is shown only if a selected line is not new.
				if (!((LineFacade) o).isNew()) {
					showIcon = true;
					break;
				}
			}
		}

		/*
		 * Re-enable the context once a new element is used.
		 */
		if (prim instanceof ManagedElement && ((ManagedElement) prim).isNew()) {
			// A context is registered only once per new element. When the element is first used,
			// the context is re-enabled and removed, and the map entry is dropped once no contexts
			// wait.
			Set<JobContext> contexts = newElements.getList((ManagedElement) prim);
			if (!contexts.contains(ctx)) {
				contexts.add(ctx);
				((ManagedElement) prim).usedTrigger.addListener(v -> {
					contexts.remove(ctx);
					ctx.setEnabled(true);
					if (contexts.isEmpty())
						newElements.remove(prim);
				});
			}
		}

		// In the curtain's own menu the element is the configuration the curtain holds, no line:
		// the job takes the lines of the type whose row was clicked.
		if (prim instanceof TableConfigController && ctx.getAnchor() != null
				&& ctx.getAnchor().getProperties().get(DynamicJobContext.ELEMENT_KEY) == prim) {
			ConfigViewJobSupport.checkEditable(ctx);
			showIcon = true;
		}

		return showIcon;
	});
		
	private Set<LineFacade> facades = new HashSet<>();
	
	/**
	 * Newly selected editability state.
	 */
	private boolean newState;

	/**
	 * Enables editability state for all
	 * the selected lines.
	 * All changes are summarized in one transaction.
	 */
	@Override
	public void execute(JobContext ctx) {
		
		List<?> cols = ctx.getElements();
		List<LineFacade> rowLines = ctx.getPrimaryElement() instanceof LineFacade ? null : ConfigViewJobSupport.linesOfClickedRow(ctx);
		if (rowLines != null) {
			cols = rowLines;
		}
		if (cols.isEmpty() || !(cols.get(0) instanceof LineFacade))
			return;
		
		LineFacade prim = (LineFacade) cols.get(0);
		// Every selected line is set to the inverse of the primary line's state.
		newState = !prim.isEditable();
		
		for (Object o : cols) {
			if (!(o instanceof LineFacade))
				continue;
			
			LineFacade facade = (LineFacade) o;
			if (facade.setEditEnabled(newState, true))
				facades.add(facade);
		}
		
		if (!facades.isEmpty()) {
			/*
			 * notify controller about the changed editability.
			 */
			prim.controller.refreshLineRulesInViewContext();
			
			prim.getUndoManager().addAndCommitTransaction(this);
		}
		

	}

	@Override
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.lineEditabilityChanged;
	}

	/**
	 * Resets old ruleEditability to facades.
	 */
	@Override
	public void undo() {
		
		// Undo and redo are the same toggle over all recorded lines, which all changed to one
		// shared state.
		newState = !newState;
		for (LineFacade facade : facades) {
			facade.setEditEnabled(newState, false);
		}
		
	}

	/**
	 * Sets new ruleEditability to facades.
	 */
	@Override
	public void redo() {
		undo();
	}

	/**
	 * Return the lines as dirty element, so the toolbar can be instantly
	 * adjusted.
	 */
	@Override
	public Set<LineFacade> getDirtyElement() {
		return facades;
	}

}
