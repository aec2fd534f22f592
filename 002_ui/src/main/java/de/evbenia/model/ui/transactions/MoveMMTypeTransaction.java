/*
 * Merging changes a transaction that has already been committed, so one undo reverts the summed
 * offset of all merged moves. The window starts when the transaction is created and is not
 * extended by later moves. The active field, guarded by the class lock, links registerMove with
 * the timer that ends the window.
 */
package de.evbenia.model.ui.transactions;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.ui.TypeChangeEvent;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

import java.util.Timer;
import java.util.TimerTask;

import javafx.geometry.Point2D;

/**
 * <p>
 * Records the movement of a type. The first move creates and commits a transaction which stays
 * active for 3 seconds. Further moves of the same type during this time are added to the active
 * transaction; a move of another type starts a new one.
 * </p>
 */
public class MoveMMTypeTransaction extends Transaction implements ITypeTransaction {

    public static final CommandType COMMAND = new CommandType(MoveMMTypeTransaction.class);

    /**
     * The transaction still taking moves, or null; read and written only under the class lock.
     */
    private static MoveMMTypeTransaction active;

    private TypeFacade type;
    private double dx;
    private double dy;

    public static void registerMove (TypeFacade type, double dx, double dy) {
        synchronized (MoveMMTypeTransaction.class) {
            if (active != null) {
                if (active != null && active.type==type) {
                    // Example: moves of (5, 0) and (3, 2) within the window give dx 8 and dy 2, so
                    // undo shifts the type by (-8, -2).
                    active.dx += dx;
                    active.dy += dy;
                } else {
                    // A move of another type ends merging; the old transaction stays committed as
                    // it is.
                    active = null;
                }
            }
            if (active == null) {
                // Committed on the first move; the assignment inside the call makes it active for
                // the following moves.
                type.controller.addAndCommitTransaction(active = new MoveMMTypeTransaction(type, dx, dy));
            }
        }
    }

    public MoveMMTypeTransaction (TypeFacade type, double dx, double dy) {
        this.type = type;
        this.dx = dx;
        this.dy = dy;

        // Timer(true) runs on a daemon thread, so the pending task does not keep the application
        // alive; each transaction creates its own timer.
        new Timer(true).schedule(new TimerTask(){
            @Override
            public void run () {
                synchronized (MoveMMTypeTransaction.class) {
                    // Clears only when this transaction is still the active one, so it never ends
                    // a newer transaction's window.
                    if (active == MoveMMTypeTransaction.this) {
                        active = null;
                    }
                }
            }
        }, 3000);
    }

    // ==============================================================================================
    // Support operations
    // ==============================================================================================

    @Override
    public TypeFacade getType () {
        return type;
    }

    public II18nMsg getMsg () {
        return new I18NMessage(TypeChangeEvent.moved, type.name);
    }

    public void undo () {
        // Undo and redo apply the summed offset to the current location, so they stay correct
        // however many moves were merged.
        type.loc.set(type.loc.get().add(-dx, -dy));
    }

    public void redo () {
        type.loc.set(type.loc.get().add(dx, dy));
    }

}
