/*
 * Moves source elements under an owner by calling the owner's relate method. That method returns
 * pairs of a moved object and its source list, and these pairs drive undo, redo and the dirty set.
 * After relating, the context's elements may be replaced by the related objects. The count and
 * names of moved objects other than the owner feed getMsg. Undo and redo reverse the pair list and
 * call unconnect on each IManaged key, and subclasses override unconnect.
 */
package de.evbenia.core.commands.jobs;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.IReferenceContext;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.commands.elements.IRelatable;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoManager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.util.Pair;

/**
 * A "Move" operation in terms of a TreeView.
 * Internal dropping job. Moves elements from one list to another within a TransactionList.
 *
 */
public class RelateElementJob extends Transaction {

	public static final CommandType COMMAND = new CommandType(RelateElementJob.class);
	private IRelatable owner;
	protected List<Pair<Object,TransactionalList<?>>> elements;
	private List<Object>names = new LinkedList<>();
	private int count;

	@Override
	public void execute(JobContext jobCtx) {
		// Returns without change unless the context supplies reference data and at least one
		// source element exists.
		if (!(jobCtx instanceof IReferenceContext)) return;
		IReferenceContext refCtx = (IReferenceContext)jobCtx;
		List<Object> toRelate = refCtx.getSourceElements();
		if (toRelate == null || toRelate.isEmpty()) return;
		Object owner = refCtx.getOwnerElement();
		UndoManager undoMgr = jobCtx.getElementManager().getUndoManager();
		Object ref = refCtx.getReferenceElement();
		if (owner instanceof IRelatable) {
			this.owner = (IRelatable) owner;				
			// Owners that are not IRelatable leave elements null, so nothing is registered or
			// counted.
			elements = this.owner.relate(toRelate, ref);
			if (owner instanceof IManaged) {
				((IManaged)owner).use(undoMgr);//use after relate
			}
		}
		if (elements != null && !elements.isEmpty()) {
			registerUndo(jobCtx);
			// Only the first pair is compared. If its key is the same instance as the first
			// source, the context keeps its elements and count stays 0, so getMsg uses its default
			// text.
			if (elements.get(0).getKey() != toRelate.get(0)) {// related elements differ from the source elements
				jobCtx.clearElements();
				count = 0;
				for (Pair<Object, TransactionalList<?>> pair: elements) {
					jobCtx.add(pair.getKey());
						// The owner may appear among the pairs. It is added to the context but is
						// neither counted nor named.
						if (pair.getKey() != owner) {
							count++;
							names.add(pair.getKey());
						}
				}
			}
		} 
	}

	@Override
	public II18nMsg getMsg() {
		Object name = "no element yet";
		if (count ==  1) {
			Object related = names.get(0);
			name = (related instanceof IManaged) ? ((IManaged)related).getDescription() : related.toString();
		} else if (count > 1) {
			name = I18NKeys.multipleElements;
		}		
		return new I18NMessage(I18NKeys.relateElementJob, name, owner instanceof IManaged ? ((IManaged)owner).getDescription() : String.valueOf(owner));
	}

	@Override
	public void undo() {
		// Reversing before each pass makes undo and redo walk the pairs in opposite orders. For
		// pairs A, B, the first undo handles B then A, and the following redo handles A then B.
		Collections.reverse(elements);
		for (Pair<Object, TransactionalList<?>> pair  :elements) {
			if (pair.getKey() instanceof IManaged) {
				unconnect(pair, false);
			}
		}
	}

	@Override
	public void redo() {
		Collections.reverse(elements);
		for (Pair<Object, TransactionalList<?>> pair  :elements) {
			if (pair.getKey() instanceof IManaged) {
				unconnect(pair, true);
			}
		}
	}

	/**Moves elements here.
	 * @param op
	 * @param reverse
	 */
	protected void unconnect(Pair<Object, TransactionalList<?>> op, boolean reverse) {
		((IManaged)op.getKey()).setHidden(!reverse, op.getValue());
	}

	@Override
	public Object getDirtyElement() {
		// Duplicate moved objects collapse into one entry of the returned set.
		return elements.stream().map(pair -> pair.getKey()).collect(Collectors.toSet());
	}

}
