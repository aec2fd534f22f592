/*
 * Deletes a metamodel type by setting its deleted flag, so undo restores the same object. execute
 * reads the type from the job context's primary element, flags it and commits itself through the
 * type's controller.
 */
package de.evbenia.model.ui.transactions;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.ui.TypeChangeEvent;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

public class DeleteMMTypeTransaction extends Transaction implements ITypeTransaction {

    public static final CommandType COMMAND = new CommandType(DeleteMMTypeTransaction.class);
    private TypeFacade type;

    public synchronized void execute (JobContext ctx) {
        // The primary element must be a TypeFacade, otherwise the cast fails before anything is
        // changed.
        type = (TypeFacade) ctx.getPrimaryElement();
        type.setDeleted(true);
        type.controller.addAndCommitTransaction(this);
    }

    @Override
    public TypeFacade getType () {
        return type;
    }

    public II18nMsg getMsg () {
        return new I18NMessage(TypeChangeEvent.deleted, type.name);
    }

    /**
     * Undo clears the flag that execute and redo set.
     */
    public void undo () {
        type.setDeleted(false);
    }

    public void redo () {
        type.setDeleted(true);
    }


}
