/*
 * Offers copy-to-clipboard actions for the cells selected in a model tree table. The menu entry
 * provider rebuilds its list from the current table context: it gathers the selected cell
 * elements, climbs from the returned segment up to its line base collecting non-base type
 * definitions, and creates one CopyEntry per type. Each entry holds the shared element list, its
 * type and the area's tree, and copies through the tree's changer when run. A click on the icon
 * refreshes the provider and runs the first entry in its list.
 */
package de.evbenia.tableview.ui.view.jobs.forelements;

import de.evbenia.core.collections.ListSet;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.table.TreeTableJobContext;
import de.evbenia.core.ui.menu.control.IEntryProvider;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.jobs.SelectionUtils;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import java.util.ArrayList;
import java.util.List;

public class CopyElementsJob extends Job {
	

	/**
	 * Binds the job to ModelTreeTableArea windows; both the provider and execute use it to reach
	 * the active area and its context.
	 */
	public static final WindowDependentCommandType COMMAND = 
			new WindowDependentCommandType(CopyElementsJob.class, ModelTreeTableArea.class, null);

	/**
	 * Menu entry provider for the job.
	 *
	 */
	public static final IEntryProvider entryProvider = new IEntryProvider.Stub<MenuEntry>(){
		
		@Override
		public void updateElements(JobContext jobCtx) {
			// Other context types leave the entry list untouched, because the clear and the commit
			// both happen inside this branch.
			if (jobCtx instanceof TreeTableJobContext<?>){
				try{
					// The clear and all additions run in one transaction that the finally block
					// always commits, even when an exception is thrown.
					entries.startTransaction();
					entries.clear();
					
					@SuppressWarnings("unchecked")
					TreeTableJobContext<LineElement> ctx = (TreeTableJobContext<LineElement>) jobCtx;
					
					List<EvaluationResultSegment> elements = new ArrayList<>();
					// elements is the list the helper fills with the selected segments, and the
					// returned segment is where the type walk below starts.
					EvaluationResultSegment element = SelectionUtils.collectSelectedCellElements(ctx, elements, true);

					// Without a start segment or any collected element, the committed list stays
					// empty.
					if (element != null && !elements.isEmpty()){

						// fetch all non-base TypeDefinitions from element up to the line base (including line base)
						ListSet<TypeDefinition> tds = new ListSet<>();

						// Example: for a chain cell value -> address -> person (line base) with
						// non-base types, the types of all three are collected and the walk stops
						// after the line base, so types above the line are never offered. Null and
						// base types are skipped.
						while (element != null){
							TypeDefinition td = element.getType();
							if (td != null && !td.isBaseType()){
								tds.add(td);
							}
							if (element.isLineBase()){
								break;
							}
							element = element.getParent();
						}

						IActivatable area = COMMAND.getArea(ctx);
						// The cast relies on the command being bound to ModelTreeTableArea.
						TreeStructure tree = ((ModelTreeTableArea)area).getTree();

						// generate menu entries for all valid conditions
						for (TypeDefinition td : tds){
							if (!elements.isEmpty()){
								// All entries share the same elements list; only the type passed
								// to copyToClipboard and the type name in the label differ.
								CopyEntry entry = new CopyEntry(new I18NMessage(I18NKeys.viewActionCopy, td.getName()), elements, td, tree);
								entries.add(entry);
							}
						}		
					}
				} finally {
					entries.commitTransaction();
				}
			}
		}
	};

	/**
	 * Runs the first copy entry for the active table (a click on the icon).
	 */
	@Override
	public void execute(JobContext ctx) {
		// Refreshing with the area context first makes the click use the current selection; with
		// no entries the click does nothing.
		entryProvider.updateElements(COMMAND.getAreaContext(ctx));
		if (!entryProvider.getElements().isEmpty())
			entryProvider.getElements().get(0).run();
	}

	public static class CopyEntry extends MenuEntry{ 

		/**
		 * Set once in the constructor; execute hands elements and td to the tree's changer.
		 */
		private TypeDefinition td;
		private List<EvaluationResultSegment> elements;
		private TreeStructure tree;

		public CopyEntry(II18nMsg msg,  List<EvaluationResultSegment> elements, TypeDefinition td, TreeStructure tree) {
			super(msg);
			this.elements = elements;
			this.td = td;
			this.tree = tree;
		}

		@Override
		public void execute() {
			try{
				tree.changer.copyToClipboard(elements, td);
			} catch (NullPointerException npe){
				// passed on so the failed copy is reported to the caller
				throw new IllegalStateException("Copying the selected elements to the clipboard failed", npe);
			}
		}
	}
	
}
