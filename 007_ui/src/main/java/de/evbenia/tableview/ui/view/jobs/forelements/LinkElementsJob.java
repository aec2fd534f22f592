/*
 * Builds menu entries that link the elements on the change handler's clipboard to the table's
 * primary cell or line, and runs the chosen entry. The entry provider keeps only clipboard
 * elements of the first element's type, then asks the change handler for up to four cascades: a
 * direct one to the primary cell's column or, if that fails, line-based ones for linking below, as
 * a sibling or as a replacement. Each cascade found becomes a LinkEntry prepared with a mode
 * constant and its data. Every entry then receives the tree and primary tree line, which execute
 * uses to call relateElements and to mark or report the result.
 */
package de.evbenia.tableview.ui.view.jobs.forelements;

import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.controls.table.TreeTableJobContext;
import de.evbenia.core.ui.menu.control.IEntryProvider;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.ExecutionResult;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.table.ChangeHandler;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This job creates linking actions.
 * 
 *
 */
public class LinkElementsJob extends Job {

	/**
	 * The area is resolved from the job context through this command, both when entries are built
	 * and when the job runs.
	 */
	public static final WindowDependentCommandType COMMAND = new WindowDependentCommandType(
			LinkElementsJob.class, ModelTreeTableArea.class, null);

	public static final IEntryProvider entryProvider = new IEntryProvider.Stub<MenuEntry>() {

		@Override
		public void updateElements(JobContext context) {

			// Any other context type leaves the entry list untouched.
			if (context instanceof TreeTableJobContext<?>) {

				TreeTableJobContext<LineElement> ctx = (TreeTableJobContext<LineElement>) context;

				IActivatable area = COMMAND.getArea(ctx);
				TreeStructure tree = ((ModelTreeTableArea) area).getTree();

				try {

					// The commit sits in the finally block, so the transaction is closed even when
					// an exception escapes the probing below.
					entries.startTransaction();
					entries.clear();

					ChangeHandler changer = tree.changer;

					List<EvaluationResultSegment> sources = changer.getClipboardElements();

					if (!sources.isEmpty()) {

						List<EvaluationResultSegment> sourceElements = new ArrayList<EvaluationResultSegment>();
						// Types are compared by reference against the first element; a clipboard
						// of A1, B1, A2 keeps A1 and A2.
						TypeDefinition td = sources.get(0).getType();

						for (EvaluationResultSegment source : sources)
							if (source.getType() == td)
								sourceElements.add(source);

						if (!sourceElements.isEmpty()) {

							CellElement prim = (CellElement) ctx.getPrimaryCell();
							// Without a primary cell or its column, no entries are offered.
							ColumnFacade column = (prim != null) ? prim.column : null;

							if (column != null) {

								LineElement base = ctx.getPrimaryLine();

								// Slot 0 holds the direct cell cascade, slot 1 link-below, slot 2
								// sibling and slot 3 replace; between[0] records that slot 1 came
								// from the second link-below probe.
								EvaluationResultSegment[] cascades = new EvaluationResultSegment[4];
								boolean[] between = new boolean[1];

								/** Check for direct cascade */
								try {
									// The line-based slots 1 to 3 are only probed when this call
									// throws, so a direct cascade excludes them.
									cascades[0] = changer.getRelateCascade(td, base, column);
								}
								catch (EvaluationException e) {
									/**
									 * Check for transitive cascade and sibling
									 * option
									 * 
									 * First check for "append sibling after
									 * base".
									 */
									if (base.getData() != null) {

										try {
											// A failed probe just leaves the slot null; the same
											// holds for every probe below.
											cascades[1] = changer.getLineRelationCascade(
													sourceElements.get(0), base, true, false);
										}
										catch (EvaluationException e1) {}

										if (base.getData().getType() == td) {

											try {

												EvaluationResultSegment cascade = changer
														.getLineRelationCascade(sourceElements.get(0),
																base, true, true);

												// The replace option is kept only when the cascade
												// ends in a to-many property; any exception, not
												// only EvaluationException, drops it.
												if (cascade.operand.getResultingPropDef().isToMany())
													cascades[3] = cascade;
											}
											catch (Exception e1) {}
										}

										// The sibling probe needs a cascading rule for the type
										// and a base line of the same type; otherwise a second
										// link-below probe with other flags runs if the first
										// found nothing.
										if (changer.hasCascadingRule(td)
												&& (base.getData().getType() == td)) {

											try {
												cascades[2] = changer.getLineRelationCascade(
														sourceElements.get(0), base, false, false);
											}
											catch (EvaluationException e1) {}
										}
										else {

											if (cascades[1] == null) {

												try {

													cascades[1] = changer.getLineRelationCascade(
															sourceElements.get(0), base, false, false);

													between[0] = true;
												}
												catch (EvaluationException e1) {}
											}
										}
									}
								}

								// At most one link entry is built, and the cell cascade wins over
								// the line cascade.
								if ((cascades[0] != null) || (cascades[1] != null)) {

									// The label shows the single source's string value, or the
									// type name for several sources.
									String name = (sourceElements.size() == 1) ? sourceElements.get(0)
											.getElement().getStringValue() : td.getName();

									LinkEntry entry = new LinkEntry(new I18NMessage(
											I18NKeys.viewActionLink, new Object[] { name }));

									if (cascades[0] != null) {

										List<Object> targetCells = null;

										try {
											targetCells = ctx.getSelectedCells(false);
										}
										catch (Exception e) {
											// fall back to the primary cell
											targetCells = Arrays.asList(new Object[] { ctx.getPrimaryCell() });
										}

										// True whenever the counts differ, e.g. three selected
										// cells and two sources give true; it is passed as the
										// entry's copy flag.
										boolean allWithAll = targetCells.size() != sourceElements.size();

										entry.prepare(targetCells, cascades[0], sourceElements, allWithAll,
												LinkEntry.LINK_TO_CELL);
									}
									else {
										// This prepare also sets copy to true.
										entry.prepare(base.getData(), cascades[1], sourceElements, between[0], true,
												LinkEntry.LINK_LINE_BELOW);
									}

									entries.add(entry);
								}

								if (cascades[2] != null) {

									// The sibling entry is added independently and can appear
									// without a link entry.
									LinkEntry entry = new LinkEntry(I18NKeys.viewActionLinkSibling);
									entry.prepare(base.getData(), cascades[2], sourceElements, LinkEntry.LINK_SIBLING);

									entries.add(entry);
								}

								if (cascades[3] != null) {

									LinkEntry entry = new LinkEntry(I18NKeys.viewActionLinkReplace);
									entry.prepare(base.getData(), cascades[3], sourceElements,
											LinkEntry.LINK_REPLACE);

									entries.add(entry);
								}
							}
						}
					}
				}
				finally {

					// Only LinkEntry instances are added above, so the casts hold; tree and ref
					// are set here because no prepare variant takes them, and execute dereferences
					// tree.
					for (MenuEntry entry : entries) {
						((LinkEntry) entry).tree = tree;
						((LinkEntry) entry).ref = (TreeLine) ctx.getPrimaryTreeLine();
					}

					entries.commitTransaction();
				}
			}
		}

	};

	/**
	 * Runs the first link entry for the active table (a click on the icon).
	 */
	@Override
	public void execute(JobContext ctx) {
		// Rebuilds the entries for the current area first; with none, nothing runs.
		entryProvider.updateElements(COMMAND.getAreaContext(ctx));
		if (!entryProvider.getElements().isEmpty())
			entryProvider.getElements().get(0).run();
	}

	public static class LinkEntry extends MenuEntry {

		/**
		 * These mode values choose which relateElements call execute makes.
		 */
		static final int LINK_TO_CELL = 1;

		static final int LINK_LINE_BELOW = 2;

		static final int LINK_SIBLING = 3;

		static final int LINK_REPLACE = 4;

		public TreeStructure tree;

		public TreeLine ref;

		/**
		 * used for LINK_LINE_BELOW, LINK_SIBLING and LINK_REPLACE
		 */
		private EvaluationResultSegment base;

		/**
		 * used for LINK_TO_CELL
		 */
		private List<Object> targetCells;

		/**
		 * Cascade used to relate the sources
		 */
		private EvaluationResultSegment cascade;

		/**
		 * Elements to relate
		 */
		private List<EvaluationResultSegment> sources;

		/**
		 * LINK_LINE_BELOW with more than siblings
		 */
		private boolean between;

		/**
		 * LINK_LINE_BELOW updates the following siblings
		 */
		private boolean after;

		/**
		 * LINK_LINE_BELOW copies parent binding instead of moving it
		 */
		public boolean copy;

		/**
		 * Entry type.
		 */
		public int state;

		public LinkEntry(II18nMsg msg) {
			super(msg);
		}

		/**
		 * Cell mode: copy carries the all-with-all flag computed by the provider.
		 */
		public void prepare(List<Object> targetCells, EvaluationResultSegment cascade,
				List<EvaluationResultSegment> sources, boolean copy, int state) {
			this.targetCells = targetCells;
			this.cascade = cascade;
			this.sources = sources;
			this.copy = copy;
			this.state = state;
		}

		/**
		 * Link-below mode: copy is always set to true here.
		 */
		public void prepare(EvaluationResultSegment base, EvaluationResultSegment cascade,
				List<EvaluationResultSegment> sources, boolean between, boolean after, int state) {
			this.base = base;
			this.cascade = cascade;
			this.sources = sources;
			this.between = between;
			copy = true;
			this.after = after;
			this.state = state;
		}

		/**
		 * Sibling and replace mode: copy is not set, so it stays at its default false unless
		 * assigned from outside.
		 */
		public void prepare(EvaluationResultSegment base, EvaluationResultSegment cascade,
				List<EvaluationResultSegment> sources, int state) {
			this.base = base;
			this.cascade = cascade;
			this.sources = sources;
			this.state = state;
		}

		@Override
		public void execute() {

			switch (state) {

			case LINK_LINE_BELOW: {

				// between is negated, so a link-below found by the fallback probe passes false
				// here.
				ExecutionResult result = tree.changer.relateElements(base, cascade, sources,
						!between, after, copy, false);

				if (result != null) {

					// Problems are shown instead of marking; marking needs a non-empty toSelect.
					if (result.hasProblems())
						Logger.showEditingProblems(result.problems);
					else if ((result.toSelect != null) && !result.toSelect.isEmpty())
						tree.markElements(ref, result.toSelect, true);
				}
			}
				break;

			case LINK_TO_CELL:

				ExecutionResult result = tree.changer.relateElements(targetCells, cascade, sources,
						copy);

				if (result != null) {

					if (result.hasProblems())
						Logger.showEditingProblems(result.problems);
					else if ((result.toSelect != null) && !result.toSelect.isEmpty())
						tree.markElements(ref, result.toSelect, true);
				}
				break;

			case LINK_SIBLING:

				// Sibling linking uses fixed flags and ignores copy.
				result = tree.changer.relateElements(base, cascade, sources, false, true, true, false);

				if (result != null) {

					if (result.hasProblems())
						Logger.showEditingProblems(result.problems);
					else if ((result.toSelect != null) && !result.toSelect.isEmpty())
						tree.markElements(ref, result.toSelect, true);
				}
				break;

			case LINK_REPLACE:

				// Replace passes copy, which is false unless set from outside, and true as the
				// last argument, unlike the other line modes.
				result = tree.changer.relateElements(base, cascade, sources, true, true, copy, true);

				if (result != null) {

					if (result.hasProblems())
						Logger.showEditingProblems(result.problems);
					else if ((result.toSelect != null) && !result.toSelect.isEmpty())
						tree.markElements(ref, result.toSelect, true);
				}
				break;

			default:
				break;
			}
		}

	}

}
