/*
 * Offers delete actions for the data elements behind the selected cells and lines of a model tree
 * table. The provider takes the first element of each selected cell in the primary cell's column,
 * when that column has a path and is editable, plus the data of every selected line, and gathers
 * candidate type definitions from a cell element's ancestors below the line base and from editable
 * lines. For each type whose protector permits deletion it finds, per collected element, the
 * nearest ancestor of that type and creates a DeleteEntry over their data elements. Running an
 * entry deletes them through the tree's changer and shows any problems.
 */
package de.evbenia.tableview.ui.view.jobs.forelements;

import de.evbenia.core.collections.ListSet;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.controls.table.TreeTableJobContext;
import de.evbenia.core.ui.menu.control.IEntryProvider;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.ExecutionResult;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeleteDataElementsJob extends Job {
	

	public static final WindowDependentCommandType COMMAND = 
			new WindowDependentCommandType(DeleteDataElementsJob.class, ModelTreeTableArea.class, null);


	/**
	 * Menu entry provider for the job.
	 *
	 */
	public static final IEntryProvider entryProvider = new IEntryProvider.Stub<MenuEntry>(){
		
		@Override
		public void updateElements(JobContext jobCtx) {
			if (jobCtx instanceof TreeTableJobContext<?>) {
				try {
					// One transaction for clear and additions; finally commits it even after the
					// early returns below.
					entries.startTransaction();
					entries.clear();

					@SuppressWarnings("unchecked")
					TreeTableJobContext<LineElement> ctx = (TreeTableJobContext<LineElement>) jobCtx;

					/*
					 * Besides the elements of the selected cells, the data elements of all selected lines are included
					 */

					List<EvaluationResultSegment> elements = new ArrayList<>();

					LineElement lElement = ctx.getPrimaryLine();
					// Without a primary line there is nothing to delete; the cleared list is still
					// committed.
					if (lElement == null){
						return;
					}
					
					// The primary cell's column filters the selection: only cells of that column
					// count, and it needs a path and editability for cell elements to be used. No
					// primary cell means no column, so only selected lines contribute.
					CellElement prim = (CellElement) ctx.getPrimaryCell();  
					ColumnFacade column =  prim != null ? prim.column : null;
					boolean isEditable = column != null ?  column.getPath() != null && column.isEditable() : false;

					// fetch all TypeDefinition between element and line base (excluding line base)
					ListSet<TypeDefinition> tds  = new ListSet<>();

					List<Object> cells = ctx.getSelectedCells(true);

					if (cells != null) {
						for (Object o : cells) {
							CellElement cell = (CellElement) o;
							if (cell.column == column) { // we are only interested in cells belonging to the chosen cell

								IElement object = null;
								if (isEditable && !cell.elements.isEmpty()){
								
									// Only the first element of each cell is taken.
									object = cell.elements.get(0);

									// The type walk runs only while tds is still empty and stops
									// before the line base, excluding its type. Example: item ->
									// order -> customer (line base) yields the item and order
									// types if both are non-base.
									if (tds.isEmpty() && object instanceof EvaluationResultSegment) {
										EvaluationResultSegment element = (EvaluationResultSegment) object;
										while (element != null && !element.isLineBase()) {
											TypeDefinition td = element.getType();
											if (td != null && !td.isBaseType()) {
												tds.add(td);
											}

											element = element.getParent();
										}

									}

									if (object instanceof EvaluationResultSegment) {
										elements.add((EvaluationResultSegment) object);
									}
								}
							}
						}
					}

					List<LineElement> lines = ctx.getSelectedLines(true);			
					for (LineElement element : lines) {

						// Editable lines add the type of their data; selected lines contribute
						// their data elements whether or not they are editable.
						if (element.facade.isEditable() && element.getData() != null){
							tds.add(element.getData().getType());
						}

						Object object = element.getData();			
						if (object instanceof EvaluationResultSegment) {
							elements.add((EvaluationResultSegment) object);
						}
					}

					// reverse the order of the collected type definitions
					tds.reverse();

					// No element from cells or lines: abort, committing the empty list.
					if (elements.isEmpty()) { // abort
						return;
					}

					/*
					 * Generate a DeleteEntry for each target type definition which allows delete (each entry gets
					 * the elements which match this type definition)
					 */
					for (TypeDefinition td : tds) {

						// No protector means deletion is allowed; otherwise its protector must
						// permit deletion.
						if (td.getProtector() == null || td.getProtector().isDeleteEnabled()) {
							ListSet<Object> elementsForType = new ListSet<Object>();

							Iterator<EvaluationResultSegment> iterator = elements.iterator();
							while (iterator.hasNext()) {
								EvaluationResultSegment element = iterator.next();
								// Each element's parent chain is climbed to the first segment
								// whose type is td by identity, and that segment's data element is
								// collected; elements without such an ancestor add nothing.
								while (element != null) {
									if (element.getType() == td) {
										elementsForType.add(element.getElement());
										break;
									}

									element = element.getParent();
								}
							}

							String name = td.getName(); // fallback name

							// Types with no matching element get no entry.
							if (!elementsForType.isEmpty()) {

								// A single match is labelled with its own string value; a
								// NullPointerException keeps the type name.
								if (elementsForType.size() == 1) {
									try {
										name = ((TypedElement) elementsForType.get(0)).getStringValue();
									} catch (NullPointerException npe) {
										/*
										 * ignore and continue with fallback names
										 */
									}
								}

								// tds.size() counts all candidate types, including those that
								// produced no entry: with one, the label is the full delete
								// message; with several, only the bare name is wrapped.
								II18nMsg msg = tds.size() == 1 ? new I18NMessage(I18NKeys.viewActionDelete, name)
										: new I18NWrapper(name);

								IActivatable area = COMMAND.getArea(ctx);
								// The cast relies on the command being bound to
								// ModelTreeTableArea.
								TreeStructure tree = ((ModelTreeTableArea) area).getTree();

								DeleteEntry entry = new DeleteEntry(msg, elementsForType, tree);
								entries.add(entry);
							}								 
						}
					}
				} finally{
					entries.commitTransaction();
				}
			}
		}
	};

	/**
	 * Runs the first delete entry for the active table (a click on the icon).
	 */
	@Override
	public void execute(JobContext ctx) {
		// Refreshes with the area context first so the click uses the current selection; no
		// entries means nothing happens.
		entryProvider.updateElements(COMMAND.getAreaContext(ctx));
		if (!entryProvider.getElements().isEmpty())
			entryProvider.getElements().get(0).run();
	}

	public static class DeleteEntry extends MenuEntry{ 

		private List<Object> elementsForType;
		private TreeStructure tree;

		public DeleteEntry(II18nMsg msg, List<Object> elementsForType, TreeStructure tree) {
			super(msg);
			this.elementsForType = elementsForType;
			this.tree = tree;
		}

		@Override
		public void execute() {
			// elementsForType holds the data elements taken with getElement, not the segments;
			// problems in the result are shown, a null result shows nothing.
			ExecutionResult result = tree.changer.deleteElements(elementsForType);

			if(result != null  && result.hasProblems()){
				Logger.showEditingProblems(result.problems);

			}
		}
	}

}
