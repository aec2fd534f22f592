package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;

/**
 * A transaction collecting the changes of a data import.
 */
public class ImportTransaction extends AbstractModelTransaction {

    @Override
    public II18nMsg getMsg() {
        return I18NKeys.importData;
    }

    @Override
    public String toString() {
        return getMsg().getText();
    }
}
