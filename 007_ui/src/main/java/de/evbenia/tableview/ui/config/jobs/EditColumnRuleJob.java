package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.process.EditabilityTester;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.ruleparsing.jobs.EditNavRuleJob;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.views.table.process.TableDescriptionManager;

/**
 * A job that edits the entered navigation rule of a column facade.
 *
 */
public class EditColumnRuleJob extends EditNavRuleJob {
	
	/**
	 * The command type.
	 */
	public static final CommandType COMMAND = new CommandType(EditColumnRuleJob.class);
	
	{
		// -1 means the alignment was not changed, so doUndo leaves it untouched.
		this.alignment = -1;
	}
	
	/**
	 * Reference to the formatter before execution.
	 */
	private IEvalResultFormatter formatter;
	
	/**
	 * Headline title before changing the rule (supports undo, only set if the headline is changed).
	 */
	private String headlineTitle; 
	
	/**
	 * Alignment index before rule changes (-1, if it has not changed).
	 */
	private int alignment;
	
	/**
	 * Marks that the execution class has changed the editability (for undo).
	 */
	private boolean switchEditEnabled;
	
	/**
	 * {@inheritDoc}
	 * 
	 * The job will update the content of the appropriate {@link ColumnFacade} to react to this change.
	 */
	 @Override
	 public void execute(JobContext ctx) {
		 // The rule change is executed only once. Later changes go through undo and redo.
		 if (done == null) {
			 ctx.msg = ViewConfigUndoEventKey.columnRuleChanged;
			 super.execute(ctx);
			 ColumnFacade column = (ColumnFacade)facade;
			 String current = column.getTextAsIs();
			 HeadlineFacade hl = column.getHl();
			 boolean wasTemp = hl.isTemporary;
			 
			 formatter = column.getRuleManager().getFormatter();
			 // A blank old rule counts as non-numeric, even when a number formatter is set.
			 boolean wasNumber = formatter instanceof NumberFormatter && !oldRule.isBlank();
			 
			 // If the formatter was not updated, there is nothing to restore. The reference is
			 // dropped, and the content is refreshed at the end instead.
			 if (formatter != null && !column.getRuleManager().updateFormatter()) {
			 	formatter = null;
			 }
			 //Adapt alignment
			 int old = column.getAlignmentIndex();
			 // Moves the index by 2 within its group of three. For example, 3 becomes 5 when the
			 // column turns numeric, and 5 becomes 3 when it stops being numeric. The old index is
			 // kept only if the setter reports a change.
			 if (!wasNumber && column.isNumberTarget() && old % 3 == 0) {
				 if (column.setAlignmentIndex(old + 2)) {
					 alignment = old;
				 }
			 } 
			 if (wasNumber && !column.isNumberTarget() && old % 3 == 2) {
				 if (column.setAlignmentIndex(old - 2)) {
					 alignment = old;
				 }
			 }
			 
			 //Look for headline text
			 String oldHl = hl.getName();
			 // Only temporary headlines, or headlines still starting with a generated name, are
			 // renamed after the property. Any other name is kept.
			 if (wasTemp || oldHl.startsWith(TableDescriptionManager.getNewDescHeadlineName())
					 || oldHl.startsWith(column.getTempHeadlineName())) {
				 // If resolving the property fails, the name is unchanged and headlineTitle stays
				 // null, so undo does not touch the headline.
				 try {
					 PropertyDefinition pd = column.getResultingPropDef();
					 String name = pd.getName();
					 if (pd.defltHeadline != null && !pd.defltHeadline.isBlank()) {
						 name = pd.defltHeadline;
					 }
					 hl.setName(name);
					 headlineTitle = oldHl;
				 } catch (Exception e) {}
			 }

			 //check if the column switches from editability to non editability
			 EditabilityCheckResult result = EditabilityTester.testPropertyEditability(column.getPath(), false);
			 boolean editable = result.isEditable();
			 // Edit mode is adapted when a rule is entered into an empty rule, or when the column
			 // loses editability.
			 if ((!current.isEmpty() && (oldRule == null || oldRule.isEmpty())) || (column.isEditable() && !editable)) {
				 //Adapt edit mode to the new editability
				 FXRunner.runLater(() -> {
					 if (column.setEditEnabled(editable, false)) {
						 switchEditEnabled = true;
					 }
				 });
			 }
			 if (formatter == null) {
				 column.container.controller.updateColumnContent(column, true);
			 }
			 done = true;
		 }
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void undo() {
		if (done != null && done) {
			super.undo();
			ColumnFacade column = (ColumnFacade)facade;
			column.container.controller.updateColumnContent(column, true);
			done = false;
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void doUndo() {
		super.doUndo();
		ColumnFacade column = (ColumnFacade)facade;		
		if (formatter != null) {
			formatter = column.getRuleManager().resetFormatter(formatter);
		}
		if (alignment >= 0) {
			column.setAlignmentIndex(alignment);
		}
		// Swaps the stored and the current title, so the next call restores the other one.
		if (headlineTitle != null) {
			String old = column.getHl().getName();
			column.getHl().setName(headlineTitle);
			headlineTitle = old;
		}
		if (switchEditEnabled) {
			column.setEditEnabled(false, false);
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void redo() {		
		if (done != null && !done) {
			if (!handleNewElementRedo()) {
				super.redo();
			}
			ColumnFacade column = (ColumnFacade)facade;
			column.container.controller.updateColumnContent(column, true);
			done = true;
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void doRedo() {
		super.doUndo();
		ColumnFacade column = (ColumnFacade)facade;		
		if (formatter != null) {
			formatter = column.getRuleManager().resetFormatter(formatter);
		}
		if (alignment >= 0) {
			column.setAlignmentIndex(alignment % 3 == 0 ? alignment + 2 : alignment - 2);
		}
		if (headlineTitle != null) {
			String old = column.getHl().getName();
			column.getHl().setName(headlineTitle);
			headlineTitle = old;
		}
		if (switchEditEnabled) {
			column.setEditEnabled(true, false);
		}
	}
}
