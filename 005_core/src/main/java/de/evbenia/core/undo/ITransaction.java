package de.evbenia.core.undo;

import java.util.List;

public interface ITransaction extends IChangeOperation {

	default boolean hasOperations() {
		return false;
	}

	default List<IChangeOperation> getOperations() {
		return null;
	}

	/**
	 * Returns a Collection of Objects, which are "dirty" caused by this
	 * <code>ITransaction</code> or a <code>Composite</code> object, which
	 * contains all dirty elements as children. If that is a performance
	 * killer, every <code>SubTransaction</code> might generate an own <code>
	 * Composite</code>...
	 * 
	 * @return an object, a set of objects or <code>null</code>, if no such
	 *         exist
	 */
	default Object getDirtyElement() {
		return null;
	}

	/**
	 * A transaction with no operations counts as populated. One with operations counts only if it
	 * holds a plain operation, or a nested transaction that is populated itself.
	 */
	default boolean isPopulated() {
		if (hasOperations()) {
			for (IChangeOperation op : getOperations()) {
				if (!(op instanceof ITransaction)) {
					return true;
				}
				if (((ITransaction) op).isPopulated()) {
					return true;
				}
			}
		} else
			return true;
		return false;
	}

	/**
	 * Does nothing when getOperations is null, which is the default.
	 */
	default void add(IChangeOperation operation) {
		List<IChangeOperation> operations = getOperations();
		if (operations != null)
			operations.add(operation);
	}

	default void remove(IChangeOperation operation) {
		List<IChangeOperation> operations = getOperations();
		if (operations != null)
			operations.remove(operation);
	}

	@Override
	default void undo() {
		undoOperations();
	}

	default void undoOperations() {
		if (hasOperations()) {
			List<IChangeOperation> operations = getOperations();
			// Goes backwards, so the newest operation is reverted first; null entries are skipped.
			for (int i = operations.size() - 1; i >= 0; i--) {
				IChangeOperation op = operations.get(i);
				if (op != null)
					op.undo();
			}
		}
	}

	@Override
	default void redo() {
		redoOperations();
	}

	default void redoOperations() {
		if (hasOperations()) {
			List<IChangeOperation> operations = getOperations();
			for (IChangeOperation op : operations) {
				if (op != null)
					op.redo();
			}
		}
	}

	/**
	 * Removes and undoes the operations newest first, which leaves the list empty. The default
	 * undo() then finds nothing, so only an overriding undo() adds further work.
	 */
	default void rollback() {
		List<IChangeOperation> operations = getOperations();
		if (operations != null) {
			while (!operations.isEmpty()) {
				int last = operations.size() - 1;
				IChangeOperation op = operations.remove(last);
				if (op != null)
					op.undo();
			}
		}
		undo();
	}
}
