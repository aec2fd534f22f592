/*
 * Records the element being cut and the element it was cut from, and builds the undo label from
 * them. Each setter keeps the first element it receives; a later, different element only stores
 * its type as the multiple marker. getMsg picks one of four messages depending on which sides have
 * become multiple.
 */
package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

/**
 * An edit history process item to cut an element.
 * <p/>
 * The label names the cut element and the element it was cut from, or the types
 * if several elements are involved.
 */
public class CutTransaction extends AbstractModelTransaction {

    private TypedElement cutTe;
    private TypeDefinition multipleCut;
    private TypedElement fromTe;
    private TypeDefinition multipleFrom;

    public void setCutElement(TypedElement te) {
        // Comparison is by identity, so passing the same element again keeps the single case; with
        // several different elements the type of the last one wins.
        if (cutTe == null || cutTe == te) {
            cutTe = te;
        } else {
            multipleCut = te.getType();
        }
    }

    public void setFromElement(TypedElement te) {
        if (fromTe == null || fromTe == te) {
            fromTe = te;
        } else {
            multipleFrom = te.getType();
        }
    }

    @Override
    public II18nMsg getMsg() {
        // Both sides multiple: a generic label without arguments.
        if (multipleCut != null && multipleFrom != null) {
            return I18NKeys.cutMultipleElements;

        } else if (multipleCut != null) {
            return new I18NMessage(I18NKeys.cutMultipleElementsFrom,
                    fromTe != null ? fromTe.getStringRepresentation() : null,
                    multipleCut.getName());

        } else if (multipleFrom != null) {
            return new I18NMessage(I18NKeys.cutFromMultipleElements,
                    cutTe != null ? cutTe.getStringRepresentation() : null,
                    multipleFrom.getName());

        } else {
            // Neither side multiple; a missing cut element gives a null argument while a missing
            // source gives an empty string.
            return new I18NMessage(I18NKeys.cutElement, cutTe != null ? cutTe.getStringRepresentation() : null,
                    fromTe != null ? fromTe.getStringRepresentation() : "");
        }
    }

    @Override
    public String toString() {
        return getMsg().getText();
    }

}
