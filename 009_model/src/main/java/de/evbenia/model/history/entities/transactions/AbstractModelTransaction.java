/*
 * Base for model-history transactions that adds two queries over the operation list inherited from
 * the undo framework: whether anything real was recorded, and which history events of a given
 * class it holds. Both look inside nested transactions. isPopulated descends into any
 * ITransaction, while getEvents descends only into AbstractModelTransaction. A transaction holding
 * only empty sub-transactions therefore counts as empty.
 */
package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.undo.AbstractTransaction;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.model.history.entities.events.AbstractHistoryEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An abstract transaction of the model history.
 * <p/>
 * Nested model transactions are searched recursively when collecting history events.
 */
public abstract class AbstractModelTransaction extends AbstractTransaction {

    @Override
    public boolean isPopulated() {
        // Returns true at the first plain operation or the first nested transaction that is itself
        // populated; e.g. [emptyTx, emptyTx] gives false, [emptyTx, op] gives true, and an empty
        // list gives false.
        for (IChangeOperation op : getOperations()) {
            if (op instanceof ITransaction) {
                if (((ITransaction) op).isPopulated()) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    public List<AbstractHistoryEvent> getEvents(Class<? extends AbstractHistoryEvent> clazz) {
        List<AbstractHistoryEvent> result = new ArrayList<>();

        // Walk the operations from the newest to the oldest.
        for (int i = operations.size() - 1; i >= 0; i--) {
            IChangeOperation op = operations.get(i);
            // A nested model transaction is searched rather than tested, and its own newest-first
            // list is inserted at its position, so the whole result stays newest first.
            if (op instanceof AbstractModelTransaction) {
                result.addAll(((AbstractModelTransaction) op).getEvents(clazz));
            } else {
                // Assignability, so subclasses of clazz match too; any other ITransaction is
                // tested here as a plain operation, not searched.
                if (clazz.isAssignableFrom(op.getClass())) {
                    result.add((AbstractHistoryEvent) op);
                }
            }
        }
        return result;
    }
}
