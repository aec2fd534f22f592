package de.evbenia.model.ui.transactions;

/**
 * Common supertype of the type and relation transactions.
 */
public interface IMMTransaction {
    
    /*
     * This is a marker interface without further requirements.
     */

}
