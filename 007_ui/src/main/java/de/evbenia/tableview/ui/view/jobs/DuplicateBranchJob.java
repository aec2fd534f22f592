package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.process.ActiveAreaObserverCommandType;
import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.ExecutionResult;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EditabilityTester;
import de.evbenia.model.history.entities.transactions.CopyTransaction;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.control.TreeItem;

/**
 * Represents the controller for duplicating a subtree of the model tree.
 *
 */
public class DuplicateBranchJob extends Job {

	/** Default constructor. */
	public DuplicateBranchJob() {
		this.sameThread = false;
	}

	/** Generic command initialized on class loading. */
	public static final CommandType COMMAND = new ActiveAreaObserverCommandType(DuplicateBranchJob.class,
			ModelTreeTableArea.class, (IActivatable unit) -> {
					// The enabled state follows the focused row and is recomputed whenever focus
					// moves.
					ReadOnlyObjectProperty<TreeItem<LineElement>> prop = 
					((ModelTreeTableArea) unit).getTable().getFocusModel().focusedItemProperty();
					return Bindings.createBooleanBinding(()-> {
						return checkFocusElement((TreeLine) prop.get());
					}, prop);
			});

	/** Currently selected tree structure. */
	private TreeStructure tree;

	/**
	 * Checks if the given element may be duplicated, what means, if the corresponding path is
	 * editable and writable.
	 * 
	 * @param line
	 *            The checked line.
	 * @return If the element may be modified.
	 */
	private static boolean checkFocusElement(TreeLine line) {
		// A NullPointerException, for example from no focused item, no value or no facade, is
		// treated as "cannot duplicate".
		try {
			LineFacade lfacade = line.getValue().facade;
			// Unlike DuplicateElementJob, a branch is required: a line without children cannot be
			// duplicated here.
			if (lfacade.isEditable() && !line.getChildren().isEmpty()) {
				IOperand path = lfacade.getPath();
				if (path != null) {
					PropertyDefinition pd = path.getResultingPropDef();
					// Only a to-many property, or a path with no resulting property definition,
					// can hold another copy. A to-one path always gives false.
					return pd == null || pd.isToMany() ? EditabilityTester.checkPathWritePermission(path)
							: Boolean.FALSE;
				} else
					return false;
			} else
				return false;
		} catch (NullPointerException e) {
			return false;
		}
	}

	@Override
	public void execute(JobContext ctx) {
		ModelTreeTableArea unit = (ModelTreeTableArea) GeneralUIObservables.activeArea.get();
		FixableTreeTableView<LineElement> table = unit.getTable();
		tree = unit.getTree();
		// Runs only when exactly one cell is selected. The focused line is the one duplicated.
		if (table != null && table.getSelectionModel().getSelectedCells().size() == 1) {
			TreeLine line = (TreeLine) table.getFocusModel().getFocusedItem();
			EvaluationResultSegment parent = null;
			try {
				// A NullPointerException means there is no parent line or parent value, so the
				// copy is made with a null parent.
				parent = line.getParent().getValue().getData();
			} catch (NullPointerException e) {
				// ok, we're at root level
			}

			ModelHistoryManager history = (ModelHistoryManager) tree.ctx.validationCtx.env
					.getComponent("HistoryManager");
			ExecutionResult result = null;

			try {
				// The true flag is the difference from DuplicateElementJob, which passes false.
				CopyTransaction tr = history.startCopyElementsTransaction(true);
				result = duplicateElement(line, parent);

				EvaluationResultSegment element = line.getValue().getData();
				if (element != null) {
					// Records the source's typed element on the transaction, if the line has data.
					tr.te = element.getTypedElement();
				}
			} finally {
				// Runs even if duplication throws. result is then null and notifyChanges does
				// nothing.
				history.commitTransaction();
				notifyChanges(result, line);
			}
		}
	}

	/**
	 * Creates a duplicate of the element of the given line. Then, it calls itself recursively to the children.
	 * 
	 * @param line
	 *            Currently cloned line.
	 * @param parent
	 *            Parent element of the new object.
	 */
	private ExecutionResult duplicateElement(TreeLine line, EvaluationResultSegment parent) {
		EvaluationResultSegment orig = line.getValue().getData();
		LineFacade lfacade = line.getValue().facade;
		if (lfacade.isEditable() && orig != null) {
			IOperand path = lfacade.getPath();
			if (path != null) {
				List<EvaluationResultSegment> children = new ArrayList<>();
				for (TreeItem<LineElement> cLine : line.getChildren()) {
					children.add(cLine.getValue().getData());
				}
				ExecutionResult result = tree.changer.duplicateElement(orig, parent, path, children);
				// If the copy failed (null), the children are skipped. Otherwise each child line
				// is duplicated recursively under the copy.
				EvaluationResultSegment copied = result.getFirstResult(true);
				if (copied != null) {
					for (TreeItem<LineElement> cLine : line.getChildren()) {
						ExecutionResult childResult = duplicateElement((TreeLine) cLine, copied);
						// Only problems are merged from the child results. Their toSelect is not,
						// so marking uses the top-level result only.
						result.addProblems(childResult.problems);
					}
				}
				return result;
			}
		}
		// Reached when the line is not editable, has no data or has no path. Inside the recursion
		// this problem ends up on the parent's result.
		return new ExecutionResult(null,
				new I18NMessage(EvaluationMessage.LineNotEditable, lfacade.getPath()));
	}


	/**
	 * Notifies involved modules about requested changes on the model and marks involved elements if there were any.
	 * 
	 * @param result The execution result.
	 * @param ref The referencing line for marking.
	 */
	private void notifyChanges(ExecutionResult result, TreeLine ref){
		if(result != null){
			if(result.hasProblems()){
				// Problems take precedence: elements are marked only when there were none.
				Logger.showEditingProblems(result.problems);
			}else if(result.toSelect != null && !result.toSelect.isEmpty()){
				tree.markElements(ref, result.toSelect, true);
			}
		}
	}
}
