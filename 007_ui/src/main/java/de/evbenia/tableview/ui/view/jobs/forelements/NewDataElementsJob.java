package de.evbenia.tableview.ui.view.jobs.forelements;

import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.controls.table.TreeTableJobContext;
import de.evbenia.core.ui.menu.control.IEntryProvider;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.ExecutionResult;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.jobs.OpenCreateMultipleElementsDialogJob;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

/**
 * This job provides the entries for creating new data elements. Each listed
 * entry creates an element of one type; this work is done by the set sub job
 * {@link CreateElementsJob}. A further entry opens the dialog for creating
 * multiple objects.
 * 
 *
 */
public class NewDataElementsJob extends Job {

	public static final WindowDependentCommandType COMMAND = new WindowDependentCommandType(
			NewDataElementsJob.class, ModelTreeTableArea.class, null);

	/**
	 * The entry provider plugin.
	 */
	public final static IEntryProvider entryProvider = new IEntryProvider.Stub<MenuEntry>() {

		// Rebuilds the creation menu on every update. Committing in the finally block keeps the
		// entry list consistent if building fails.
		@Override
		public void updateElements(JobContext context) {

			if (context instanceof TreeTableJobContext) {

				try {
					entries.startTransaction();
					entries.clear();

					TreeTableJobContext<LineElement> ctx = (TreeTableJobContext<LineElement>) context;

					IActivatable area = COMMAND.getArea(ctx);
					TreeStructure tree = ((ModelTreeTableArea) area).getTree();
					MenuEntry entry;

					ListSortedMap<TypeDefinition, IOperand> candidates;
					LineElement line = ctx.getPrimaryLine();
					EvaluationResultSegment element = (line != null) ? line.getData() : null;

					boolean isSubview = false;

					// With no primary line, candidate types are collected for the tree's base
					// element in subview mode.
					if (element == null) {

						element = tree.connector.getBaseElement();

						isSubview = true;
					}

					candidates = tree.changer.collectNewElementTypes(element, isSubview);

					// Entries follow the key order of the sorted map, one per creatable type.
					for (TypeDefinition td : candidates.keyList()) {

						IOperand path = candidates.get(td);

						// A type without a creation path gets no entry. It is logged and skipped.
						if (path == null) {

							Logger.logInternalError(this,
									"path is null. How can that occur? Contact the user!", null,
									new Object[0]);

							continue;
						}

						entry = new MenuEntry(new I18NWrapper(td.getName()));

						/**
						 * The job which executes the calculated path and
						 * navigates to the new object.
						 */
						entry.setSimpleCommand(
								CreateElementsJob.COMMAND,
								new NewElementContext(path, element, tree, 1, (TreeLine) ctx
										.getPrimaryTreeLine()));

						entries.add(entry);
					}

					// The separator and the multiple-creation entry depend on the candidates, not
					// on the entries added. They appear even if every path was null.
					if (!candidates.isEmpty()) {
						// divider
						entry = new MenuEntry(null);
						entry.setStyle("separator");
						entries.add(entry);
						// multiple
						entry = new MenuEntry(I18NKeys.multiple);
						entry.setSimpleCommand(OpenCreateMultipleElementsDialogJob.COMMAND, ctx);
						entries.add(entry);
					}
				}
				finally {
					entries.commitTransaction();
				}
			}
		}

	};

	/**
	 * Runs the first new-element entry for the active table (Ctrl+N, a click on the icon).
	 */
	@Override
	public void execute(JobContext ctx) {
		entryProvider.updateElements(COMMAND.getAreaContext(ctx));
		for (MenuEntry entry : entryProvider.getElements())
			if (entry.hasCommand()) {
				entry.run();
				break;
			}
	}

	/**
	 * Carries everything CreateElementsJob needs, so it does not read the menu state.
	 */
	public static class NewElementContext extends JobContext {

		public IOperand path;

		public EvaluationResultSegment base;

		public TreeStructure tree;

		public int amount;

		/**
		 * Initial reference to select after executing.
		 */
		public TreeLine line;

		public NewElementContext(IOperand path, EvaluationResultSegment base, TreeStructure tree,
				int amount, TreeLine line) {
			this.path = path;
			this.base = base;
			this.tree = tree;
			this.amount = amount;
			this.line = line;
		}

	}

	public static class CreateElementsJob extends Job {

		/**
		 * The job is not bound to the calling thread.
		 */
		public CreateElementsJob() {
			// Allows the job to run off the calling thread.
			sameThread = false;
		}

		public static final CommandType COMMAND = new CommandType(CreateElementsJob.class);

		@Override
		public void execute(JobContext context) {

			if (context instanceof NewElementContext) {

				NewElementContext ctx = (NewElementContext) context;
				ExecutionResult result = null;

				// Creates amount elements along path from base. Problems are shown instead of
				// marking; an amount of 0 leaves nothing to mark.
				result = ctx.tree.changer.createMultipleElements(ctx.base, ctx.path, ctx.amount);

				if (result != null) {

					if (result.hasProblems())
						Logger.showEditingProblems(result.problems);
					else if (result.toSelect != null)
						ctx.tree.markElements(ctx.line, result.toSelect, true);
				}
			}
		}
	}
}
