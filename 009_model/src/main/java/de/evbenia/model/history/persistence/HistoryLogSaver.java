/*
 * Plugs the model history into repository saving. saveData serialises the history through the
 * DataHistoryPersistor and hands each byte array to the repository persistor. The order is
 * modifiers, element records, then property value records, the same order in which the loader
 * reads them. The saver counts as dirty while the history manager's undo list is non-empty. It
 * writes no change items and gives no description.
 */
package de.evbenia.model.history.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.IInterimFileContributor;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

/**
 * The saver for the model history.
 * <p>
 * Writes the modifiers, the element creation and deletion records and the property value records
 * to the repository.
 */
public class HistoryLogSaver implements IDataSaver, IInterimFileContributor {

    private RepositoryPersistor pers;
    private final DataHistoryPersistor dPers;
    private final ModelHistoryManager hMgr;

    /**
     * The final dirty state, reset by {@link #resetFinalDirty()}.
     */
    public boolean finalDirty;

    public HistoryLogSaver(DataHistoryPersistor dPers, ModelHistoryManager hMgr) {
        this.dPers = dPers;
        this.hMgr = hMgr;
    }

    /**
     * Must be set before saveData, which dereferences pers for every part.
     */
    public void setRepositoryPersistor(RepositoryPersistor pers) {
        this.pers = pers;
    }

    public double getPriorityLevel() {
        return 10;
    }

    public II18nMsg getDescription() {
        return null;
    }

    /**
     * A live binding on the undo list: it turns false again as soon as the list empties, e.g.
     * after every step was undone.
     */
    public BooleanExpression dirty() {
        return hMgr.undoList.notEmpty();
    }

    public boolean isFinalDirty() {
        return finalDirty;
    }

    public void resetFinalDirty() {
        finalDirty = false;
    }

    /**
     * Returns null and false below: the history is stored only as whole byte arrays through
     * saveData, not as change items.
     */
    public List<IChangeItem> getChangeItems() {
        return null;
    }

    public boolean writeChangeItem(IChangeItem item, DataOutputStream out) {
        return false;
    }

    public void commitChanges(ChangeRecord record) {
        //Do nothing.
    }

    public void saveData() throws IOException {
        // An IOException from any step propagates to the caller, by which time the earlier parts
        // may already have been handed to the repository persistor.
        byte[] modifiers = dPers.writeModifiers();
        pers.setHistoryModifiers(modifiers);
        byte[] createsDeletes = dPers.writeElementRecords();
        pers.setHistoryCreatesDeletes(createsDeletes);
        byte[] propChanges = dPers.writePropertyValueRecords();
        pers.setHistoryProperties(propChanges);
    }
}
