/*
 * Writes table descriptions back to the repository for the view manager, using its own memento for
 * XML. getChangeItems commits the manager's dirty elements and compares each changed description's
 * marshalled XML with the XML currently stored. Only descriptions whose XML differs become
 * DESC_CONTENT items, and those are written at once. Dirty state, final dirty state and clearing
 * of changes all live on the manager, so this saver keeps no change state of its own.
 */
package de.evbenia.views.table.persistence;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.process.ViewManagerBase;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

/**
 * save view descriptions
 */
public class TableDescriptionSaver implements ViewManagerBase.IViewSaver<TableDescription> {

    /** the repository loader */
    private RepositoryPersistor pers;

    /** the manager instance */
    private final TableDescriptionManager mgr;

    /** marshal descriptions */
    private final TableDescriptionMemento memento;

    /** 
     * create the saver 
     * @param mgr the manager instance
     */
    public TableDescriptionSaver(final TableDescriptionManager mgr) {
        this.mgr = mgr;
        // A separate memento from the loader's, so marshalling here does not contend with loads
        // for its monitor.
        this.memento = new TableDescriptionMemento();
    }

    /**
     * set repository persistor
     * @param pers the persistor
     */
    public void setRepositoryPersistor(final RepositoryPersistor pers) {
        this.pers = pers;
    }

    @Override
    public double getPriorityLevel() {
        // Same priority level as TableDescriptionLoader.
        return 3.4;
    }

    @Override
    public II18nMsg getDescription() {
        return I18NKeys.saveTableDesc;
    }

    @Override
    public BooleanExpression dirty() {
        return mgr.dirty;
    }

    @Override
    public boolean isFinalDirty() {
        return mgr.finalDirty;
    }

    @Override
    public void resetFinalDirty() {
        mgr.finalDirty = false;
    }

    @Override
    public List<IChangeItem> getChangeItems() {
        if (dirty().get()) {
            // Pending edits are committed first so they show up in the manager's dirties map.
            mgr.commitDirtyElements();
            // A ConcurrentModificationException while walking dirties discards the partial list
            // and starts the whole scan again; if dirties is null, an empty list is returned.
            while (mgr.dirties != null) {
                try {
                    List<IChangeItem> list = new ArrayList<>();
                    for (IViewDescription desc : mgr.dirties.keySet()) {
                        if (desc instanceof TableDescription && !desc.isDeleted()) {
                            // The desc/oldName constructor is reused with a null old name, while
                            // the type is set to DESC_CONTENT.
                            TableDescriptionChangeItem ci = new TableDescriptionChangeItem(
                                    TableDescriptionChangeItem.DESC_CONTENT, desc, null);
                            TableDescription oldDesc = mgr.doNewViewDescription();
                            oldDesc.id = desc.getID();
                            // A fresh description with the same id is filled from the stored XML,
                            // so origXML is the repository content and oldDesc is a copy of the
                            // previous state.
                            String origXML = mgr.loader.fillViewDescription(oldDesc);
                            String xml = ci.xml = memento.marshal(desc);
                            // Unchanged descriptions are skipped, so saving with no real
                            // difference neither writes nor produces an item.
                            if (!xml.equals(origXML)) {
                                ci.desc = desc;
                                ci.oldDesc = oldDesc;
                                list.add(ci);
                                // The new XML is stored right away with a modification time of 0.
                                pers.setTableDescription(StringUtil.toByteArray(xml), String.valueOf(desc.getID()), 0);
                            }
                        }
                    }
                    for (IChangeItem ci : list) {
                        if (ci.getType() == TableDescriptionChangeItem.DESC_CONTENT) {
                            // Each recorded item is reported to the analyzer with the current
                            // policy user and the current time.
                            mgr.analyzer.analyseChangeItem(
                                    (TableDescriptionChangeItem) ci, pers.env.policy.userId,
                                    new Date().getTime());
                        }
                    }
                    return list;
                } catch (ConcurrentModificationException e) {
                    // retry
                }
            }
        }
        // Also reached when the manager is not dirty, without committing anything.
        return Collections.emptyList();
    }

    @Override
    public boolean writeChangeItem(final IChangeItem item,
            final DataOutputStream out) {
        // nothing to do here
        return false;
    }

    @Override
    public void commitChanges(final ChangeRecord record) {
        // Committing a record only clears the manager's pending changes; content was already
        // stored by getChangeItems.
        mgr.clearChanges();
    }

    @Override
    public void persistViewDescription(final TableDescription desc) {
        String xml = getDescriptionXML(desc);
        // Writes the description under its id with modification time 0, like getChangeItems does.
        pers.setTableDescription(StringUtil.toByteArray(xml), String.valueOf(desc.getID()), 0);
    }

    /**
     * Get the table description as XML String
     * @param desc the view description
     * @return The XML String
     */
    public String getDescriptionXML(final TableDescription desc) {
        return memento.marshal(desc);
    }

    @Override
    public boolean exportViewDescription(final IViewDescription desc, final File file)
            throws IOException {
        if (desc instanceof TableDescription) {
            // Only TableDescription instances are exported; for other types nothing is written and
            // false is returned.
            String xml = memento.marshal(desc);
            try (FileWriter out = new FileWriter(file)) {
                out.write(xml);
            }
            return true;
        }
        return false;
    }
}
