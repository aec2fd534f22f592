/*
 * Base transaction that keeps its child operations in a public mutable list, so ITransaction's
 * default add, remove, undo and redo act on it.
 */
package de.evbenia.core.undo;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTransaction implements ITransaction {

	public List<IChangeOperation> operations = new ArrayList<>();
	public boolean composite;

	@Override
	public boolean hasOperations() {
		return !operations.isEmpty();
	}

	@Override
	public List<IChangeOperation> getOperations() {
		return operations;
	}
}
