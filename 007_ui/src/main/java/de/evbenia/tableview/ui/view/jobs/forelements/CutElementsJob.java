/*
 * Offers cut actions for the selection in a model tree table, one per property through which the
 * selected elements can be detached. The provider starts from the selected cell elements in an
 * editable column, or from the primary line's data otherwise, walks up toward the line base
 * collecting property definitions, and may add the property linking the line to its parent line,
 * in which case whole selected lines become the elements. After reversing that order it creates a
 * CutEntry per property whose protector permits editing. An entry with a property runs
 * cutElements; one without runs cutFromNextUp, and problems are shown to the user.
 */
package de.evbenia.tableview.ui.view.jobs.forelements;

import de.evbenia.core.collections.ListSet;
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
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.jobs.SelectionUtils;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import java.util.ArrayList;
import java.util.List;

public class CutElementsJob extends Job {
	

	public static final WindowDependentCommandType COMMAND = 
			new WindowDependentCommandType(CutElementsJob.class, ModelTreeTableArea.class, null);

	/**
	 * Menu entry provider for the job.
	 *
	 */
	public static final IEntryProvider entryProvider = new IEntryProvider.Stub<MenuEntry>(){
		
		@Override
		public void updateElements(JobContext jobCtx) {
			if (jobCtx instanceof TreeTableJobContext<?>){
				try{
					// One transaction for clear and additions; the finally block commits it even
					// after the early return below.
					entries.startTransaction();
					entries.clear();
					
					@SuppressWarnings("unchecked")
					TreeTableJobContext<LineElement> ctx = (TreeTableJobContext<LineElement>) jobCtx;
					
					List<EvaluationResultSegment> elements = new ArrayList<>();
					EvaluationResultSegment element = null;
					
					// Column editability picks the source: an editable column uses the selected
					// cell elements, while a read-only one uses only the primary line's data, so
					// an empty cell there can still start a cut of its line.
					boolean isEditable = SelectionUtils.isColumnEditable(ctx);
					
					if (isEditable){
						// current business logic for editable columns
						element = SelectionUtils.collectSelectedCellElements(ctx, elements, false);
						
					} else {
						// empty cells are OK 
						LineElement line = ctx.getPrimaryLine();
						element = line != null ? line.getData() : null;
					}
					
					// Nothing to cut; the return still passes through finally, committing the
					// cleared list.
					if (element == null || (isEditable && elements.isEmpty())){
						return;
					}

					// lineElement is the element itself when it is a line base, else its line
					// parent; null here skips all entries.
					EvaluationResultSegment lineElement = element.isLineBase() ? element :  element.getLineParent(); 
					ListSet<PropertyDefinition> pds = new ListSet<>();

					
					if (lineElement != null){

						if (isEditable){
							// fetch all PropertyDefinitions between element and line base  
							do {
								// The starting element is always processed; a line base reached
								// through getParent ends the loop before its property is checked,
								// so a line base's property is only collected when the walk starts
								// on it. Properties pointing to dependent or base types are
								// skipped.
								PropertyDefinition pd = element.getPd();
								if (pd != null && !pd.isPointingToADependentType() && !pd.getType().isBaseType()) {
									pds.add(pd);
								}
								if (element.isLineBase()) {
									break;
								}
								element = element.getParent();
							} while (element != null && !element.isLineBase());
						}
						


						EvaluationResultSegment parent = lineElement.getLineParent();
						// linePd comes from the segment getChildSegment returns for the line
						// parent; a null segment means no parent-link entry.
						EvaluationResultSegment nextAfterParent = lineElement.getChildSegment(parent);
						
						PropertyDefinition linePd = nextAfterParent != null ? nextAfterParent.getPd() : null;

						//add additional PropertyDefinitions used to link the element into the tree
						if (linePd != null){
							LineElement line = ctx.getPrimaryLine();
							try{
								LineElement lParent = line.parent;
								// The parent-link cut is offered only if the parent line's facade
								// is editable; elements is then replaced by the selected lines'
								// elements, so every entry built below works on whole lines. A
								// missing line or parent lands in the empty catch, leaving both
								// unchanged.
								if (lParent.facade.isEditable()){
									pds.add(linePd);
									elements = SelectionUtils.collectSelectedLineElements(ctx);
								}
							} catch (NullPointerException npe){ }
						}

						// Reversed so linePd, added last, is handled first and, if permitted,
						// becomes the entry that execute runs.
						pds.reverse();

						IActivatable area = COMMAND.getArea(ctx);
						TreeStructure tree = ((ModelTreeTableArea)area).getTree();

						// generate the application menu entries for all valid conditions 
						for (PropertyDefinition pd : pds){

							// No protector means the property is always offered; otherwise its
							// protector must allow editing.
							if (pd.getProtector() == null || pd.getProtector().isEditEnabled()){
								// Identity comparison picks out the parent-link property; its
								// entry gets a null pd, which CutEntry.execute reads as cutting
								// the line from its parent.
								if (pd == linePd) {
									CutEntry entry = new CutEntry(I18NKeys.viewActionCutParent, elements, null,  tree);
									entries.add(entry);
								} else {
									String typeName = pd.getType().getName();
									String ownerName = pd.getOwner().getName();

									// With exactly one element the label uses concrete values: the
									// string values of the element found for pd's type and of its
									// parent replace the type and owner names. A missing element
									// or parent is swallowed and the names already set stay.
									if (elements.size() == 1){
										try{
											element = tree.changer.findElementsForType(elements, pd.getType()).get(0);
											typeName = element.getElement().getStringValue();
											ownerName =  element.getParent().getElement().getStringValue();
										} catch (NullPointerException | IndexOutOfBoundsException  npe){ }
									} 

									CutEntry entry = new CutEntry(new I18NMessage(I18NKeys.viewActionCut, typeName, ownerName), elements, pd, tree);
									entries.add(entry);
								}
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
	 * Runs the first cut entry for the active table (a click on the icon).
	 */
	@Override
	public void execute(JobContext ctx) {
		// Refreshes with the area context first so the click uses the current selection; no
		// entries means nothing happens.
		entryProvider.updateElements(COMMAND.getAreaContext(ctx));
		if (!entryProvider.getElements().isEmpty())
			entryProvider.getElements().get(0).run();
	}

	public static class CutEntry extends MenuEntry{ 

		private List<EvaluationResultSegment> elements;
		private PropertyDefinition pd;
		private TreeStructure tree;

		public CutEntry(II18nMsg msg, List<EvaluationResultSegment> elements, PropertyDefinition pd, TreeStructure tree) {
			super(msg);
			this.elements = elements;
			this.pd = pd;
			this.tree = tree;
		}

		@Override
		public void execute() {
			ExecutionResult result = null;
			if (pd == null){// we want to cut the line from its parent
				result = tree.changer.cutFromNextUp(elements);
			} else {
				result = tree.changer.cutElements(elements, pd);
			}
			// Problems from either changer call are shown to the user; a null result shows
			// nothing.
			if(result != null && result.hasProblems()){
				Logger.showEditingProblems(result.problems);
			}
		}
	}
	
}
