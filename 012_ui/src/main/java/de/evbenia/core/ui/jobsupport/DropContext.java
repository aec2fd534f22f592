/*
 * Carries the state of a drag-and-drop between item controls: the context of the control the drag
 * started from, the dragged elements and the elements under the drop point. The source context is
 * taken once, in the constructor. setTargetNode is called for each target and resets pos to
 * SELECT. getPrimaryElement answers from the source context, while getOwnerElement reads the
 * node-bound element. reorder moves the dragged lines within one table.
 */
package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.commands.IReferenceContext;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.jobs.ReorderJob;
import de.evbenia.core.ui.controls.table.CellJobContext;
import de.evbenia.core.ui.controls.table.Utils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;

public class DropContext extends DynamicJobContext implements IReferenceContext {

	/**
	 * Bit values (1, 2, 4), so several drop positions fit into one int mask.
	 */
	public static final int SELECT = 1;
	public static final int INSERT_BEFORE = 2;
	public static final int INSERT_AFTER = 4;
	
	public interface AllowedPredicate<T> {
		boolean test(T object, boolean single);
	}
	
	public boolean sameTable;
		
	public List<Object> sourceElements;
	public List<Object> targetElements;
	
	public boolean copy;
	public boolean replace;
	public int pos;
	
	public final JobContext sourceCtx;
	
	public DropContext(ListView<?> table) {
		super(table);
		sourceCtx = JobContextProvider.getContext(table);
	}
	
	public DropContext(TreeView<?> table) {
		super(table);
		sourceCtx = JobContextProvider.getContext(table);
	}
	
	public DropContext(TableView<?> table) {
		super(table);
		sourceCtx = JobContextProvider.getContext(table);
	}
	
	public DropContext(TreeTableView<?> table) {
		super(table);
		sourceCtx = JobContextProvider.getContext(table);
	}
	
	public DropContext(Node node) {
		super(node);
		sourceCtx = JobContextProvider.getContext(node);
	}
	
	/**
	 * For a dropped object without a source control, the object becomes the context's elements and
	 * sourceCtx stays null, so getPrimaryElement falls back to the node-bound element.
	 */
	public DropContext(Object other) {
		super(null);
		setElements(other);
		sourceCtx = null;
	}
	
	public List<Object> getSourceLineElements() {
		if (sourceCtx instanceof CellJobContext)
			return ((CellJobContext<Object>)sourceCtx).getSelectedLines(true);
		return sourceCtx.getElements();
	}
	
	@SuppressWarnings("unchecked")
	public List<Object> getSourceElements() {
		// Computed once and cached. A cell context's selection is copied into a new LinkedList,
		// and without a source context the result is a fixed-size one-element list of the primary
		// element.
		if (sourceElements == null) {
			if (sourceCtx instanceof CellJobContext)
				sourceElements = (List<Object>) new LinkedList<>(((CellJobContext<?>)sourceCtx).getSelectedCells(true));
			else if (sourceCtx != null)
				sourceElements = sourceCtx.getElements();
			else
				sourceElements = Arrays.asList(getPrimaryElement());
		}
		return sourceElements;
	}
	
	@SuppressWarnings("unchecked")
	public void setTargetNode(Node node, Object prim) {
		this.node.set(node);
		List<Object> targetElements = null;
		JobContext targetCtx = JobContextProvider.getContext(node);
		if (targetCtx instanceof CellJobContext) {
			targetElements = ((CellJobContext<?>)targetCtx).getSelectedCells(false);
			// A given primary target leads the list. If it is not among the selected cells, the
			// list shrinks to it alone; otherwise it moves to index 0, so the selection [a, b, c]
			// with prim c becomes [c, a, b].
			if (prim != null) {
				if (!targetElements.contains(prim)) {
					targetElements.clear();
					targetElements.add(prim);
				}
				else {
					targetElements.remove(prim);
					targetElements.add(0, prim);
				}
			}
		}
		else {
			// Other targets contribute only their primary element, which may be null.
			targetElements = new LinkedList<>();
			targetElements.add(targetCtx.getPrimaryElement());
		}
		this.targetElements = targetElements;
		pos = SELECT;
	}
		
	@Override
	public Object getPrimaryElement() {
		return sourceCtx != null ? sourceCtx.getPrimaryElement() : super.getPrimaryElement();
	}
		
	public List<Object> getTargetElements() {
		return targetElements;
	}
	
	public Object getOwnerElement() {
		return prim.get();
	}
	
	@Override
	public Object getReferenceElement() {
		// targetElements starts as null, so setTargetNode must run before this.
		return !targetElements.isEmpty() ? targetElements.get(0) : null;
	}
	
	public List<Object> getElementsToSelect() {
		return elements;
	}
	
	public boolean reorder() {
		List<Object> list = null;
		// Only a drop inside the same cell-based control reorders; any other drop returns false
		// and changes nothing.
		if (sameTable && sourceCtx instanceof CellJobContext<?>) {
			list = ((CellJobContext<Object>)sourceCtx).getItemsList();
			List<Object> toMove = getSourceLineElements();
			// The first target line is the reference item, or null when nothing is under the drop.
			Object item = targetElements != null && !targetElements.isEmpty()
					? targetElements.get(0) : null;
			ReorderJob.ReorderContext context = new ReorderJob.ReorderContext(item);
			context.list = list;
			context.dropped = toMove;
			context.queue = true;
			context.elementManager = JobContextProvider.getContext(anchor).getElementManager();
			ReorderJob.COMMAND.execute(context);
			// After the job runs, the elements its context reports are selected in the anchor
			// control.
			Utils.selectElements((Control)anchor, context.getElements());
			return true;
		}
		return false;
	}
}
