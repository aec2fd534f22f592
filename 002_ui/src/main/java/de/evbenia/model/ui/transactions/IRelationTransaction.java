/*
 * Lets a transaction expose the relation it changes and whether it concerns the reversed end; the
 * both-sides pair defaults to doing nothing and false.
 */
package de.evbenia.model.ui.transactions;

import de.evbenia.model.ui.metamodel.control.RelationFacade;

public interface IRelationTransaction extends IMMTransaction {

    RelationFacade getRelation();
    boolean getReverse();
    
    default void setBothSides() {}
    default boolean doBothSides() { return false; }

}
