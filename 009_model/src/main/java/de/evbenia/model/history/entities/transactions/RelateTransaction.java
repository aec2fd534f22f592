package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

/**
 * An edit history process item to link an element to another one.
 * <p/>
 * The label names the linked element and the element it was linked to, or the types
 * if several elements are involved.
 */
public class RelateTransaction extends AbstractModelTransaction {

    /**
     * Whether the linked element replaces the base element; changes the label.
     */
    public boolean replace;

    private TypedElement relTe;
    private TypeDefinition multipleRel;
    private TypedElement baseTe;
    private TypeDefinition multipleBase;

    /**
     * The first element is kept for the label; a later, different element marks the
     * linked side as multiple.
     */
    public void setRelElement(TypedElement te) {
        if (relTe == null || relTe == te) {
            relTe = te;
        } else {
            multipleRel = te.getType();
        }
    }

    /**
     * Same rule as setRelElement, applied to the element linked to.
     */
    public void setBaseElement(TypedElement te) {
        if (baseTe == null || baseTe == te) {
            baseTe = te;
        } else {
            multipleBase = te.getType();
        }
    }

    @Override
    public II18nMsg getMsg() {
        if (multipleRel != null && multipleBase != null) {
            return I18NKeys.linkMultipleElements;

        } else if (multipleRel != null) {
            return new I18NMessage(I18NKeys.linkMultipleElementsTo,
                    baseTe != null ? baseTe.getStringRepresentation() : null,
                    multipleRel.getName());

        } else if (multipleBase != null) {
            return new I18NMessage(I18NKeys.linkToMultipleElements,
                    relTe != null ? relTe.getStringRepresentation() : null,
                    multipleBase.getName());

        } else {
            return new I18NMessage(replace ? I18NKeys.replaceElement : I18NKeys.linkElement, relTe != null ? relTe.getStringRepresentation() : null,
                    baseTe != null ? baseTe.getStringRepresentation() : "");
        }
    }

    @Override
    public String toString() {
        return getMsg().getText();
    }
}
