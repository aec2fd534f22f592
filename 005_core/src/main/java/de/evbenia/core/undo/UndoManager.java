/*
 * Tracks undoable work as a stack of open, nested transactions that feed an undo list and a redo
 * list. addTransaction opens a transaction, attaching it to the undo list when none is open or to
 * the current one otherwise. addEvent records operations into the innermost open transaction, and
 * commitTransaction or rollbackCurrentTransaction closes it. undo and redo move whole top-level
 * transactions between the two lists and are driven through UndoService's chain methods. Many list
 * changes are reported via undoListChanged, which moves this manager to the top of UndoService's
 * stack.
 */
package de.evbenia.core.undo;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.InternalError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class UndoManager {

	/**
	 * Open transactions, innermost on top; a transaction is pushed when opened and popped on
	 * commit, rollback or removal.
	 */
	protected Stack<ITransaction> transactions = new Stack<ITransaction>();

	/**
	 * The list representing all {@link ITransaction Transactions}, which can be
	 * undone
	 */
	public final TransactionalList<ITransaction> undoList = new TransactionalList<>();

	/**
	 * The list representing all {@link ITransaction Transactions}, which can be
	 * redone
	 */
	public final TransactionalList<ITransaction> redoList = new TransactionalList<>();

	public boolean hasUndoTransactions() {
		return undoList.notEmpty().get();
	}

	public boolean hasRedoTransactions() {
		return redoList.notEmpty().get();
	}

	/**
	 * The kind of view edited with this undo manager, e.g. 2 for report descriptions; 0 when it
	 * edits no view.
	 */
	public int getType() {
		return 0;
	}

	/**
	 * Returns the currently processed ITransaction or <code>null</code>
	 * 
	 * @return an {@link ITransaction} or <code>null</code>
	 */
	public ITransaction getCurrentTransaction() {
		if (transactions.isEmpty())
			return null;
		return transactions.peek();
	}

	/**
	 * Returns the most recent transaction of the undo list
	 * 
	 * @return an {@link ITransaction} or <code>null</code>, if the undo list is
	 *         empty
	 */
	public ITransaction getTopTransaction() {
		if (undoList.isEmpty())
			return null;
		return undoList.peek();
	}

	public void addTransaction(ITransaction tr) {
		if (tr == null)
			throw new InternalError(getClass().getSimpleName() + ".addTransaction() requires a Transaction.");
		// An outermost transaction goes straight into the undo list; a nested one becomes a child
		// operation of the enclosing open transaction.
		if (transactions.isEmpty()) {
			undoList.add(tr);
		} else {
			transactions.peek().add(tr);
		}
		// Pushed in both cases, so later addEvent calls and nested transactions attach to it until
		// it is closed.
		transactions.push(tr);
	}

	/**
	 * Returns <code>true</code>, when the outermost transaction was committed
	 * with changes, <em>otherwise</em> <code>false</code>
	 */
	public boolean commitTransaction() {
		if (transactions.isEmpty())
			return false;
		ITransaction currentTransaction = transactions.pop();
		// When isPopulated reports false, the transaction is detached from wherever addTransaction
		// put it, leaving no entry in the undo list or the parent.
		if (!currentTransaction.isPopulated()) {
			if (transactions.isEmpty()) {
				undoList.remove(currentTransaction);
				undoListChanged();
			} else {
				transactions.peek().remove(currentTransaction);
			}
			return false;
		}
		// The redo list is dropped only when an outermost transaction commits with changes.
		if (transactions.isEmpty())
			clearRedoList();
		return transactions.isEmpty();
	}

	/**
	 * Attaches a finished transaction without pushing it, so it never becomes the current
	 * transaction.
	 */
	public void addAndCommitTransaction(ITransaction tr) {
		if (transactions.isEmpty()) {
			undoList.add(tr);
			clearRedoList();
		} else {
			transactions.peek().add(tr);
		}
	}
	
	public ITransaction removeTransaction() {
		ITransaction tr = null;
		if (!transactions.isEmpty()) {
			tr = transactions.peek();
			// If the current transaction's last child is itself a transaction, only that child is
			// detached and returned and the stack stays unchanged. For example, with A open
			// holding [x, B], B is returned and A stays current.
			if (tr.hasOperations()) {
				List<IChangeOperation> list = tr.getOperations();
				IChangeOperation op = list.get(list.size() - 1);
				if (op instanceof ITransaction) {
					tr = (ITransaction) list.remove(list.size() - 1);
				} else {
					tr = transactions.pop();
				}
			} else {
				tr = transactions.pop();
			}
		}
		// Once no transaction is open, the undo list's top entry is dropped as well; when nothing
		// was open at all, that entry is what gets returned.
		if (transactions.isEmpty() && !undoList.isEmpty()) {
			ITransaction popped = undoList.pop();
			if (tr == null)
				tr = popped;
			undoListChanged();
		}
		return tr;
	}

	public void removeTransaction(ITransaction tr) {
		// Removes tr wherever it sits in the open stack. If that empties the stack, the undo
		// list's top entry is discarded too, and then tr itself is removed from the undo list if
		// present.
		boolean affected = transactions.remove(tr);
		if (affected) {
			/*
			 * changes until this transaction should be discarded
			 */
			if (transactions.isEmpty() && !undoList.isEmpty()) {
				undoList.pop();
				affected = true;
			}
		}
		affected |= undoList.remove(tr);
		if (affected)
			undoListChanged();
	}

	public void rollbackCurrentTransaction() {
		if (transactions.isEmpty())
			return;
		ITransaction tr = transactions.pop();
		// rollback undoes and removes the children in reverse order before the transaction is
		// detached from its parent or the undo list.
		tr.rollback();
		if (transactions.isEmpty()) {
			undoList.remove(tr);
		} else
			transactions.peek().remove(tr);
		undoListChanged();
	}

	/**
	 * Undoes all transactions of the undo list and clears the undo and redo
	 * lists afterwards
	 */
	public void rollBackAll() {
		if (undoList.isEmpty()) {
			return;
		}
		// chainUndo returns without undoing when another undo or redo chain is running, yet the
		// lists are cleared below either way.
		UndoService.getDefault().chainUndo(this, undoList.size());
		clearUndoList();
	}

	protected void undoListChanged() {
		UndoService.getDefault().undoListChanged(this);
	}

	protected Set<Object> getDirties() {
		Set<Object> dirties = new HashSet<>();
		for (ITransaction tr : undoList) {
			dirties.addAll(getDirties(tr));
		}
		return dirties;
	}

	protected Set<Object> getDirties(ITransaction tr) {
		Set<Object> dirties = new HashSet<>();
		Object element = tr.getDirtyElement();
		// A Collection result is flattened into the set; null contributes nothing.
		if (element instanceof Collection) {
			dirties.addAll((Collection<?>) element);
		} else if (element != null)
			dirties.add(element);
		return dirties;
	}

	protected void addEvent(IChangeOperation event) {
		// Operations may only be recorded inside an open transaction, and they go to the innermost
		// one.
		if (transactions.isEmpty())
			throw new InternalError(
					"An active transaction should be available, when a history event is going to be added");
		transactions.peek().add(event);
	}

	/**
	 * Returns a List with all {@link IChangeOperation}s in the {@link UndoManager}
	 * 
	 * @return List<IChangeOperation>
	 */
	public List<IChangeOperation> getAllEvents() {
		List<IChangeOperation> events = new ArrayList<>();
		for (ITransaction tr : undoList) {
			collectEvents(events, tr);
		}
		return events;
	}

	protected void collectEvents(List<IChangeOperation> events, IChangeOperation tr) {
		// Pre-order: a transaction precedes its children. Only AbstractTransaction children are
		// walked; other transactions appear as single entries.
		events.add(tr);
		if (tr instanceof AbstractTransaction) {
			for (IChangeOperation op : ((AbstractTransaction) tr).operations)
				collectEvents(events, op);
		}
	}

	public List<? extends IChangeItem> collectOverallChanges() {
		return Collections.emptyList();
	}

	protected void undo(int count) {
		int i = 0;
		while (i < count) {
			// Stops early when the list runs out, so a count above the list size undoes everything
			// without failing.
			if (undoList.isEmpty())
				return;
			undo();
			i++;
		}
	}

	private void undo() {
		try {
			// The popped transaction is added to the redo list only if its undo completes; an
			// exception is logged instead.
			ITransaction tr = undoList.pop();
			tr.undo();
			redoList.add(tr);
		} catch (Exception e) {
			Logger.logInternalError(this, "Can't undo last action", e);
		}
		undoListChanged();
	}

	public String[] getUndoListLabels() {
		// Filled from the end, so the first-iterated entry lands at the last index; iterating A,
		// B, C yields {C, B, A}.
		String[] labels = new String[undoList.size()];
		int i = undoList.size() - 1;
		for (ITransaction tr : undoList) {
			labels[i--] = tr.toString();
		}
		return labels;
	}

	public void clearUndoList() {
		undoList.clear();
		// Clearing the redo list also triggers the change notification.
		clearRedoList();
	}

	protected void redo(int count) {
		int i = 0;
		while (i < count) {
			if (redoList.isEmpty())
				return;
			redo();
			i++;
		}
	}

	private void redo() {
		try {
			// Mirrors undo(): the transaction is added back to the undo list only if its redo
			// completes.
			ITransaction tr = redoList.pop();
			tr.redo();
			undoList.add(tr);
		} catch (Exception e) {
			Logger.logInternalError(this, "Can't redo last action", e);
		}
		undoListChanged();
	}

	public String[] getRedoListLabels() {
		String[] labels = new String[redoList.size()];
		int i = redoList.size() - 1;
		for (IChangeOperation op : redoList) {
			labels[i--] = op.toString();
		}
		return labels;
	}

	public void clearRedoList() {
		redoList.clear();
		undoListChanged();
	}
}
