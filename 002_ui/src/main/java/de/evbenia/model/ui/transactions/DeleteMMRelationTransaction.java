/*
 * Deletes a metamodel relation by flag only, so undo can bring back the same object. execute reads
 * the relation from the job context, flags it deleted and commits itself through that relation's
 * controller; undo clears the flag and redo sets it again.
 */
package de.evbenia.model.ui.transactions;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.ui.RelationChangeEvent;
import de.evbenia.model.ui.metamodel.control.RelationFacade;

/**
 * Sets the deletion flag for a metamodel relation.
 */
public class DeleteMMRelationTransaction extends Transaction implements IRelationTransaction {

    public static final CommandType COMMAND = new CommandType(DeleteMMRelationTransaction.class);
    private RelationFacade relation;

    /**
     * The primary element must be a RelationFacade, otherwise the cast fails before anything is
     * changed.
     */
    public synchronized void execute (JobContext ctx) {
        relation = (RelationFacade) ctx.getPrimaryElement();
        relation.setDeleted(true);
        relation.controller.addAndCommitTransaction(this);
    }

    @Override
    public RelationFacade getRelation () {
        return relation;
    }
    
    @Override
    public boolean getReverse () {
        // Deletion is never recorded as reversed.
        return false;
    }

    public II18nMsg getMsg () {
        return new I18NMessage(RelationChangeEvent.deleted, relation);
    }

    public void undo () {
        // Undo and redo swap the flag the opposite way to creation transactions.
        relation.setDeleted(false);
    }

    public void redo () {
        relation.setDeleted(true);
    }


}
