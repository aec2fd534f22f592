/*
 * Creates a metamodel relation between two types and records it as an undoable transaction.
 * registerRelation builds and names the relation, registers it with the controller and commits a
 * new transaction for it; the constructor only stores the relation. Undo and redo flip the
 * relation's deleted flag, so the same object comes back on redo.
 */
package de.evbenia.model.ui.transactions;

import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.ui.RelationChangeEvent;
import de.evbenia.model.ui.metamodel.control.MMEditorController;
import de.evbenia.model.ui.metamodel.control.RelationFacade;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

public class CreateNewMMRelationTransaction extends Transaction implements IRelationTransaction {
    
    private RelationFacade relation;

    /**
     * Creates a new relation facade between both types, registers it with the controller and
     * commits a transaction for it. Returns null if both types are identical or already related.
     */
    public static RelationFacade registerRelation(TypeFacade type1, TypeFacade type2) {
        // The controller of type1 is used for the lookup, the naming and the commit.
        MMEditorController controller = type1.controller;
        if (type1 != type2 && controller.getRelation(type1, type2)==null) {
            RelationFacade rel = new RelationFacade(controller);
            rel.setTypes(type1, type2);
            // Each end is named after the opposite type with its first letter decapitalized, and
            // adaptRelationName may change that for the given end; name1 takes its text from end2
            // and name2 from end1.
            rel.name1Prop.set(controller.adaptRelationName(StringUtil.decapitalize(rel.end2.getName()), rel, rel.end1));
            rel.name2Prop.set(controller.adaptRelationName(StringUtil.decapitalize(rel.end1.getName()), rel, rel.end2));
            // Only the second end is made to-many; the first keeps its default.
            rel.cardinality[1] = RelationFacade.TO_MANY;
            // The relation is registered before the transaction that records it is committed.
            controller.registerRelation(rel);
            controller.addAndCommitTransaction(new CreateNewMMRelationTransaction(rel));
            return rel;
        } else {
            return null;
        }
    }    

    
    public CreateNewMMRelationTransaction(RelationFacade relation) {
        this.relation = relation;
    }
    
    // ==============================================================================================
    // Support operations
    // ==============================================================================================

    @Override
    public RelationFacade getRelation () {
        return relation;
    }
    
    @Override
    public boolean getReverse () {
        // A created relation is never recorded as reversed.
        return false;
    }

    public II18nMsg getMsg () {
        return new I18NMessage(RelationChangeEvent.created, relation);
    }

    public void undo () {
        // Undo only sets the deleted flag instead of removing the relation, so redo can restore
        // the same object.
        relation.setDeleted(true);
    }

    public void redo () {
        relation.setDeleted(false);
    }
    

}
