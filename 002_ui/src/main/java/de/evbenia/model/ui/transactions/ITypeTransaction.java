/*
 * Lets a transaction expose the metamodel type it changes.
 */
package de.evbenia.model.ui.transactions;

import de.evbenia.model.ui.metamodel.control.TypeFacade;

public interface ITypeTransaction extends IMMTransaction {
    
    TypeFacade getType();

}
