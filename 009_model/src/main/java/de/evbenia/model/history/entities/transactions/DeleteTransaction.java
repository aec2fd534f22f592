package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;

/**
 * An edit history process item to delete {@link TypedElement}.
 * <p/>
 * If more than one element is deleted, a generic label is shown.
 */
public class DeleteTransaction extends AbstractModelTransaction {

    public TypedElement te;
    private boolean multiple;

    /**
     * Sets the deleted element; a second call marks the transaction as multiple.
     *
     * @param te the element to delete
     */
    public void setElement(TypedElement te) {
        // Any second call, even with the same element, sets multiple, and te keeps the first
        // element. A null first argument leaves te unset.
        if (this.te == null) {
            this.te = te;
        } else {
            multiple = true;
        }
    }

    @Override
    public II18nMsg getMsg() {
        // Once multiple is set, the generic label hides te.
        if (multiple) {
            return I18NKeys.deleteMultipleElements;
        } else {
            return new I18NMessage(I18NKeys.deleteElement, te != null ? te.getStringRepresentation() : null);
        }
    }

    @Override
    public String toString() {
        return getMsg().getText();
    }
}
