package de.evbenia.core.commands;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeOperation;

import java.util.List;

/**
 * Use to save transactions to be added to a bigger transaction later.
 *
 */
public class TransactionsCollector extends Transaction {

	@Override
	public boolean isPopulated() {
		// Populated exactly when at least one operation has been collected.
		return hasOperations();
	}

	@Override
	public II18nMsg getMsg() {
		// Uses the message of the first collected operation. Returns null when none has been
		// collected.
		List<IChangeOperation> operations2 = getOperations();
		if (operations2 != null && !operations2.isEmpty()) {
			return operations2.get(0).getMsg();
		}
		return null;
	}

}
