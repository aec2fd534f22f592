package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.II18nMsg;

/**
 * A dedicated if condition transaction with a settable label.
 */
public class IfTransaction extends AbstractModelTransaction {

    public II18nMsg msg;

    @Override
    public II18nMsg getMsg() {
        // Null until msg is assigned, so toString needs msg to be set first.
        return msg;
    }

    @Override
    public String toString() {
        return getMsg().getText();
    }
}
