package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ObservableValue;

/**
 * Command enables context menu task "Change rule editability" for
 * rule editability.
 * 
 * Additionally, it also sets relationship-editability to the related line rules.
 *
 */
public class ChangeColumnRuleEditabilityJob extends Transaction {

	public ChangeColumnRuleEditabilityJob() {
		this.sameThread = false; 
	}

	/**
	 * The toggle state is bound to the first selected column only.
	 */
	public static final ListeningCommandType COMMAND = new ListeningCommandType(ChangeColumnRuleEditabilityJob.class, (ctx, prim) -> {
		boolean showIcon = (prim instanceof ColumnFacade);
		
		if (showIcon) {
			boolean enable = false;
			
			for (Object o : ctx.getElements()) {
				if (o instanceof ColumnFacade) {
					ColumnFacade facade = (ColumnFacade) o;
					ConfigViewJobSupport.checkEditable(ctx);
					enable = true;
					
					/*
					 * Listening once is sufficient.
					 */
					ctx.toggled.bind((ObservableValue<? extends Boolean>) facade.editableProperty());
					
					break;
				}
			}
			return enable;
		}
		
		return false;
	});
		
	private Set<ColumnFacade> facades = new HashSet<>();
	/**
	 * holds information about old/new relationship-editabilities for undo/redo
	 */
	private Set<RelEditableRecord> rels = new HashSet<>();
	
	/**
	 * Newly selected editability state.
	 */
	private boolean newState;

	/**
	 * Enables editability state for all link rules of
	 * the selected columns.
	 * All changes are summarized in one transaction.
	 * If a column contains links, its related line editability levels are changed too.
	 */
	@Override
	public void execute(JobContext ctx) {
		
		List<Object> cols = ctx.getElements();
		if (cols.isEmpty() || !(cols.get(0) instanceof ColumnFacade))
			return;
		
		ColumnFacade prim = (ColumnFacade) cols.get(0);
		// Every selected column is set to the inverse of the primary column's state, not toggled
		// individually.
		newState = !prim.isEditable();
		
		for (Object o : cols) {
			
			if (!(o instanceof ColumnFacade))
				continue;
			ColumnFacade facade = (ColumnFacade) o;
			// Only columns whose state actually changed are recorded and affect related lines.
			if (facade.setEditEnabled(newState, true)) {
				facades.add(facade);
				
				/*
				 * check, if column defines also some relationship edit-ability to update too
				 */
				IOperand path = facade.getPath();
				// Relationship editability is derived only from a plain navigation segment without
				// a variable.
				if (path instanceof NavigationSegment && ((NavigationSegment) path).var == null) {
					
					/*
					 * Check all lines, if any does contain the last usertype of the path
					 */
					TypeDefinition td = path.getSegmentType();
					// Base types carry no relationship editability.
					if (td != null && !td.isBaseType()) {
						for (LineFacade line : facade.container.controller.lineRules.getElementsWithoutNew()) {
							/*
							 * check, if line and column are related ..
							 */
							if (line != null && line.getResultingType() == facade.getTd()) {
								
								/*
								 * and update the editability if not already set otherwise
								 * for the underlying type of the column.
								 */
								Integer editLevel = line.relEditability.get(td);
								// Only levels that are absent or 0 are filled in, so explicitly
								// set levels stay. The level becomes 1 when the column is now
								// editable, otherwise 0.
								if (editLevel == null || editLevel == 0) {
									rels.add(new RelEditableRecord(line, td, editLevel == null ? 0 : editLevel));
									editLevel = facade.isEditable() ? 1 : 0;
									line.relEditability.put(td, editLevel);
									facade.container.controller.refreshLineRulesInViewContext();
								}
							}

						}
					}
				}
				
			}
		}
		
		if (!facades.isEmpty()) {
			// The transaction is registered only if at least one column changed.
			prim.getUndoManager().addAndCommitTransaction(this);
		}


	}

	@Override
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.columnEditableChanged;
	}

	/**
	 * Resets old ruleEditability to facades.
	 */
	@Override
	public void undo() {
		
		// Undo and redo are the same toggle. Every recorded column moved from one shared state to
		// its inverse, so flipping newState and reapplying it reverses the last step.
		newState = !newState;
		for (ColumnFacade facade : facades) {
			facade.setEditEnabled(newState, false);
		}
		
		/*
		 * Revert relationship-edit-state of related lines.
		 */
		for (RelEditableRecord rel : rels) {
			rel.undo();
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
	 * Return the columns as dirty element, so the toolbar can be instantly
	 * adjusted.
	 */
	@Override
	public Set<ColumnFacade> getDirtyElement() {
		return facades;
	}
	
	/**
	 * Used to update a line rule and its relationship editability of the same type as the column.
	 * Each undo swaps the stored level with the current one.
	 */
	private static class RelEditableRecord {
		
		LineFacade line;
		TypeDefinition td;
		int level;
		
		public RelEditableRecord(LineFacade line, TypeDefinition td, int level) {
			this.line = line;
			this.td = td;
			this.level = level;
		}
		
		public void undo() {
			int newLevel = line.relEditability.get(td);
			line.relEditability.put(td, level);
			level = newLevel;
			line.controller.refreshLineRulesInViewContext();
		}
		
	}


}
