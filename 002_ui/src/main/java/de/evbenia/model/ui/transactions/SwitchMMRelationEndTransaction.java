/*
 * Changes the cardinality of one relation end in two steps. A first execute on an end node sets
 * the static selectionMode and asks the relation view to offer ends to choose from; choosing one
 * runs consumer, which sets the new cardinality, commits this transaction and cleans up. An
 * execute while selection mode is on, or when editing is disabled, only cleans up. In test mode
 * the end and value come from the parameters and are applied at once. cardinality keeps the value
 * before the change, and undo swaps it with the current one, so redo is the same swap.
 */
package de.evbenia.model.ui.transactions;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.ui.RelationChangeEvent;
import de.evbenia.model.ui.metamodel.control.RelationFacade;
import de.evbenia.model.ui.metamodel.view.Relation;
import de.evbenia.model.ui.metamodel.view.RelationEnd;

import java.util.function.Consumer;

public class SwitchMMRelationEndTransaction extends Transaction implements IRelationTransaction {

    /**
     * When true, execute reads the end and the value from ctx.params instead of the anchor node.
     */
    public static boolean FOR_UNIT_TEST = false;

    public static final CommandType COMMAND = new CommandType(SwitchMMRelationEndTransaction.class);
    private RelationFacade facade;
    private RelationEnd endNode;
    private int cardinality;
    private boolean reverse;
    /**
     * Static, so it is shared by every instance: only one end selection can be open at a time.
     */
    private static boolean selectionMode;

    public synchronized void execute (JobContext ctx) {
        facade = (RelationFacade) ctx.getPrimaryElement();
        if (FOR_UNIT_TEST) {
            // Expects params such as "reverse|2": "reverse" as the first part selects the reversed
            // end, anything else the other end, and the second part is the chosen cardinality.
            String[] parts = ctx.params.split("\\|");
            this.reverse = "reverse".equals(parts[0]);
            int chosen = Integer.parseInt(parts[1]);
            // The old value is saved before consumer changes it, so undo can restore it.
            this.cardinality = facade.getCardinality(reverse);
            consumer.accept(chosen);
        } else {
            endNode = (RelationEnd) ctx.getAnchor();
            this.reverse = endNode.reverse;
            Relation relNode = (Relation) endNode.getParent();
            
            if (!selectionMode && facade.isEditEnabled()) {
                selectionMode = true;
                cardinality = facade.getCardinality(reverse);
                relNode.createEndsToSelect(reverse, consumer);
            } else {
                cleanup();
            }
        }
    }

    /**
     * Runs once a value is chosen; it commits this transaction only then, so an aborted selection
     * leaves nothing to undo.
     */
    private Consumer<Integer> consumer = (cardinality) -> {
        facade.setCardinality(reverse, cardinality);
        if (endNode!=null) {
            endNode.adaptCardinality(-1);
        }
        facade.controller.addAndCommitTransaction(this);
        cleanup();
    };

    /**
     * Removes the offered ends from the relation view when there is an end node and leaves
     * selection mode in every case.
     */
    private void cleanup () {
        if (endNode!=null) {
            ((Relation) endNode.getParent()).cleanup();
        }
        selectionMode = false;
    }
    
    // ==============================================================================================
    // Support operations
    // ==============================================================================================

    private boolean bothSides;
    
    @Override
    public RelationFacade getRelation () {
        return facade;
    }
    
    @Override
    public boolean getReverse () {
        return reverse;
    }

    @Override
    public void setBothSides () {
        bothSides = true;
    }
    
    @Override
    public boolean doBothSides () {
        return bothSides;
    }
    
    public II18nMsg getMsg () {
        return new I18NMessage(RelationChangeEvent.cardinalityChanged, facade.getFullName(reverse));
    }

    public void undo () {
        // Swaps the stored and current values, e.g. stored 1 and current 3: undo sets 1 and stores
        // 3, and the next call sets 3 again.
        int old = facade.getCardinality(reverse);
        facade.setCardinality(reverse, cardinality);
        cardinality = old;
        if (endNode!=null) {
            endNode.adaptCardinality(-1);
        }
    }

    public void redo () {
        undo();
    }


}
