package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;

/**
 * An edit history process item to create new {@link TypedElement}.
 */
public class CreateTransaction extends AbstractModelTransaction {

    public TypedElement te;
    private boolean multiple;

    /**
     * Constructs an empty containing transaction for creating typed elements.
     * <p/>
     * The one element case is labelled via {@link #te}.
     */
    public CreateTransaction(boolean multiple) {
        this.multiple = multiple;
    }

    /**
     * With multiple set, te is ignored and a generic label is used. Otherwise a missing element
     * yields an empty name rather than null.
     */
    @Override
    public II18nMsg getMsg() {
        if (multiple) {
            return I18NKeys.createMultipleElements;
        } else {
            return new I18NMessage(I18NKeys.createElement, te != null ? te.getStringRepresentation() : "");
        }
    }

    @Override
    public String toString() {
        return getMsg().getText();
    }
}
