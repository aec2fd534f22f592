/*
 * Plugs the model history into repository loading. Nothing happens during the load phase itself.
 * At initialisation it registers a listener, so the history is read only once the repository
 * persistor signals that all data has been loaded. Reading passes the stored modifiers, element
 * creation and deletion records, and property changes to the DataHistoryPersistor in that order.
 * It takes no part in change-record reading.
 */
package de.evbenia.model.history.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.model.I18NKeys;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The loader for the model history log.
 */
public class HistoryLogLoader implements IDataLoader {

    private final DataHistoryPersistor dPers;
    private RepositoryPersistor pers;

    public HistoryLogLoader(DataHistoryPersistor dPers) {
        this.dPers = dPers;
    }

    /**
     * Must be called before initializeData, which dereferences pers to register the listener.
     */
    public void setRepositoryPersistor(RepositoryPersistor pers) {
        this.pers = pers;
    }

    public double getPriorityLevel() {
        return 10;
    }

    public II18nMsg getLoadDescription() {
        return I18NKeys.histLoadTask;
    }

    public II18nMsg getInitDescription() {
        return I18NKeys.histInitTask;
    }

    public void dispose() {
    }

    public void readDataHistoryFile() {
        // A missing file is taken as a new repository without history; any other I/O error is
        // logged, and the parts after the failing one are not read.
        try {
            dPers.readModifiers(pers.getHistoryModifiers());
            dPers.readElementRecords(pers.getHistoryCreatesDeletes());
            dPers.readPropertyChanges(pers.getHistoryProperties());
        } catch (FileNotFoundException e) {
            //Okay, is optional. No history file for a new repository.

        } catch (IOException e) {
            Logger.logInternalError(this, "Cannot read history file.", e);
        }
    }

    public void loadData() {
        //Do nothing.
    }

    public void initializeData() {
        //Read the history once all other data has been loaded.
        pers.dataLoadingFinished.addListener((observable) -> readDataHistoryFile());
    }

    /**
     * Returns null and false below: this loader handles no change records.
     */
    public IChangeItem readChangeRecordEntry(byte type, DataInputStream in) {
        return null;
    }

    public boolean applyChangeItem(IChangeItem item, String userId, long lastModified) {
        return false;
    }

    public void finalizeChangeRecordReading() {
        //Do nothing.
    }

}
