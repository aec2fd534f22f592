/*
 * Base for undoable jobs. It keeps a list of change operations, created on first request, and can
 * hand itself to the undo manager that the context's element manager supplies. Subclasses call
 * registerUndo once their change is applied.
 */
package de.evbenia.core.commands;

import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses must register operation with registerUndo
 *
 */
public abstract class Transaction extends Job implements ITransaction{
	
	private List<IChangeOperation>operations;

	@Override
	public boolean hasOperations() {
		if (operations == null|| operations.isEmpty()) return false;
		return true;
	}

	@Override
	public List<IChangeOperation> getOperations() {
		if (operations==null) {
			operations = new LinkedList<>();
		}
		return operations;
	}

	/**
	 * Does nothing when the context has no element manager, or when that manager has no undo
	 * manager, so the job then stays out of the undo history.
	 */
	protected void registerUndo(JobContext ctx) {
		IElementManager mgr = ctx.getElementManager();
		if (mgr != null) {
			UndoManager undoMgr = mgr.getUndoManager();
			if (undoMgr != null) {
				undoMgr.addAndCommitTransaction(this);
			}
		}
	}
}
