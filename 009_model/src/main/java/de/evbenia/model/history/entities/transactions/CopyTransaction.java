package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;

/**
 * A dedicated copy transaction.
 */
public class CopyTransaction extends AbstractModelTransaction {

    public TypedElement te;

    private final boolean deepCopy;

    /**
     *
     * @param deepCopy if the copy transaction is part of a deep copy.
     */
    public CopyTransaction(boolean deepCopy) {
        this.deepCopy = deepCopy;
    }

    /**
     * The label depends on whether this copy belongs to a deep copy. With no element set, the
     * element argument is null.
     */
    @Override
    public II18nMsg getMsg() {
        return new I18NMessage(deepCopy ? I18NKeys.deepCopyElement : I18NKeys.copyElement,
                te != null ? te.getStringRepresentation() : null);
    }

    @Override
    public String toString() {
        return getMsg().getText();
    }
}
