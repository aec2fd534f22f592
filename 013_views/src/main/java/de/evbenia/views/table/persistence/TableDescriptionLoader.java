/*
 * Loads table descriptions for the view manager in two stages. When a persistor is set, the
 * repository memento learns to create TableDescription entries under each section, reading only
 * their name and id. loadData then fills in each entry's XML content on a background thread, one
 * stored file at a time. The UNLOADED, LOADING and LOADED states are checked and set under this
 * loader's monitor, so each description is claimed by only one loader, either the background pass
 * or an on-demand fillViewDescription call. Content and creation change records are applied by
 * reparsing their XML or creating the entry, then handing the item to the manager's analyzer.
 */
package de.evbenia.views.table.persistence;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.IAdminHistoryLoader;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.startup.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.startup.persistence.repository.InconsistentDataStructureException;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.entities.Section;
import de.evbenia.views.history.ViewHistoryDataRecord;
import de.evbenia.views.process.ViewManagerBase;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * load view description files
 */
public class TableDescriptionLoader implements ViewManagerBase.IViewLoader<TableDescription>, IAdminHistoryLoader {

    /** the repository loader */
    private RepositoryPersistor pers;

    /**
     * Manager that supplies the id-to-description map, the view manager with its repository
     * memento, the analyzer and the finalDirty flag.
     */
    private final TableDescriptionManager mgr;

    /**
     * Private XML reader for description content, used for loading, importing, copying and
     * applying change records.
     */
    private final TableDescriptionMemento memento;

    /**
     * constructor
     * @param mgr the controller
     */
    public TableDescriptionLoader(final TableDescriptionManager mgr) {
        this.mgr = mgr;
        memento = new TableDescriptionMemento();
    }

    /**
     * set repository persistor
     * @param pers the persistor
     */
    public void setRepositoryPersistor(final RepositoryPersistor pers) {
        this.pers = pers;
        // The repository node definition must be in place before the repository is read, so it is
        // added as soon as the persistor arrives.
        injectTableDescNode(pers);
    }

    private void injectTableDescNode(final RepositoryPersistor pers) {
        // Extends the view manager's repository layout rather than a memento of this class, so
        // section entries in the main repository can hold table descriptions.
        NodeDefinition root = mgr.vMgr.memento.getRootNode();
        NodeDefinition sectNode = root.getNode("section");
        NodeDefinition descNode =  new NodeDefinition("tableDescription", "allEntries") {

            @Override
            protected Object createChildInstance(final Tag tag,
                    final Object parent) {
                // Each repository entry becomes a fresh description from the manager; its content
                // is left for loadData or fillViewDescription.
                return mgr.doNewViewDescription();
            }

        };
        sectNode.addNode(descNode);
        descNode.valueClass = TableDescription.class;
        // Only name and id come from the repository; the content XML lives in a separate file
        // keyed by id.
        descNode.addAttribute("name");
        descNode.addAttribute("id");
    }


    @Override
    public double getPriorityLevel() {
        // Same priority level as TableDescriptionSaver uses.
        return 3.4;
    }

    @Override
    public II18nMsg getLoadDescription() {
        return I18NKeys.loadTableTask;
    }

    @Override
    public II18nMsg getInitDescription() {
        return I18NKeys.initTableTask;
    }

    @Override
    public void dispose() {
        // nothing to do here

    }

    @Override
    public void loadData() throws InconsistentDataStructureException {
        // Without a repository file nothing is scheduled, and no flag is added to
        // longLastingLoadFinished.
        if (pers.hasRepositoryFile()) {
            BooleanProperty loaded = new SimpleBooleanProperty();
            // The flag is registered before the thread starts, so the persistor can wait on it
            // until the background pass sets it.
            pers.longLastingLoadFinished.add(loaded);
            ExecutionEngine.runInNewThread(() -> {
                Map<Integer, TableDescription> allDesc = mgr.getAllViewDescriptions();
                List<String> suspect = new ArrayList<>();
                // Stack of stored entry names, shared only through pops made while holding this
                // loader's monitor.
                Stack<String> allFiles = pers.getTableDescriptionFiles();
                while (true) {
                    TableDescription desc = null;
                    String entryName = null;
                    synchronized (this) {
                        // Popping and claiming happen in one synchronized block together with the
                        // state check in fillViewDescription, so a description is never loaded
                        // twice.
                        entryName = !allFiles.isEmpty() ? allFiles.pop() : null;
                        if (entryName == null) {
                            break;
                        }
                        try {
                            // The entry's file name must parse as a description id. A name that
                            // does not parse, or an id such as 42 with no entry in the map, leaves
                            // desc null, so the file is deleted and reported as suspect.
                            desc = allDesc.get(Integer.parseInt(FileUtil.getFileName(entryName)));
                            if (desc != null)  {
                                // 0 = empty, 1 = loading in progress
                                if (desc.state == IViewDescription.UNLOADED) {
                                    desc.state = IViewDescription.LOADING;
                                } else {
                                    // Another thread already claimed or finished this description;
                                    // the next entry is taken without touching the file.
                                    continue;
                                }
                            }

                        } catch (NumberFormatException e) {
                            desc = null;
                        }
                    }
                    if (desc != null) {
                        // Loading runs outside the lock so on-demand callers can claim other
                        // descriptions meanwhile.
                        loadContent(desc);
                    } else {
                        pers.deleteViewDescription(entryName);
                        suspect.add(entryName);
                    }
                }
                // The flag is set after the stack is drained, whether or not suspect entries were
                // found.
                loaded.set(true);
                if (!suspect.isEmpty()) {
                    Logger.logInternalError(this,
                            new StringBuilder("The following ")
                            .append(suspect.size())
                            .append(" view entries are suspect and were deleted: ")
                            .append(StringUtil.join(suspect, ", "))
                            .toString(), null);
                    // Setting finalDirty makes the saver report isFinalDirty after files were
                    // deleted.
                    mgr.finalDirty = true;
                }
            });
        }
    }

    @Override
    public void initializeData() {
        // do nothing
    }

    @Override
    public IViewDescription importViewDescription(final Section section,
            final IViewDescription ref, final File file)
                    throws IOException {
        // A null second argument makes the memento build a new instance instead of filling an
        // existing one.
        TableDescription desc = memento.loadAndInstantiate(new FileReader(file), null);
        if (desc != null) {
            // The imported name is the file's base name followed by the localized imported text.
            desc.setName(new StringBuilder(String.valueOf(FileUtil.getFileName(file.getName())))
                    .append(I18NMessages.getMessage(I18NKeys.importedText))
                    .toString());
            // The manager places the new description in the section relative to ref.
            mgr.newImportedTableDescription(section, ref, desc);
        }
        return desc;
    }

    @Override
    public IChangeItem readChangeRecordEntry(final byte type,
            final DataInputStream in) throws IOException {
        // nothing to do here
        return null;
    }

    @Override
    public boolean applyChangeItem(final IChangeItem item,
            final String userId, final long lastModified)
                    throws ApplyChangeRecordException {
        if (item instanceof TableDescriptionChangeItem) {
            TableDescriptionChangeItem ci = (TableDescriptionChangeItem) item;
            // Only DESC_CONTENT and DESC_CREATE are handled; any other type returns false so
            // another loader can try it.
            switch(ci.getChangeType()) {
            case TableDescriptionChangeItem.DESC_CONTENT:
                try {
                    TableDescription desc = (TableDescription) mgr.vMgr.getViewDescription(ci.getId());
                    if (desc == null) {
                        throw new RuntimeException("No view for id: " + ci.getId());
                    }
                    // 2 = loaded
                    if (desc.state != IViewDescription.LOADED) {
                        // The old description is loaded first so it still holds its previous
                        // content when it is stored as oldDesc.
                        fillViewDescription(desc);
                    }
                    TableDescription newDesc = memento.loadAndInstantiate(new StringReader(ci.xml), null);
                    pers.setTableDescription(StringUtil.toByteArray(ci.xml), String.valueOf(ci.getId()), lastModified);
                    pers.adaptModificationDate(String.valueOf(ci.getId()), lastModified);
                    // The content XML carries no name or id attributes, so both are copied from
                    // the description being replaced.
                    newDesc.setName(desc.getName());
                    newDesc.id = ci.getId();
                    newDesc.state = IViewDescription.LOADED;
                    // Exchanging after the repository write keeps the manager's entry in step with
                    // the stored XML, then both descriptions are recorded on the item.
                    mgr.vMgr.exchangeDescription(newDesc, desc);
                    ci.desc = newDesc;
                    ci.oldDesc = desc;
                } catch (Exception e) {
                    // Any failure, including the unknown-id RuntimeException above, is reported as
                    // one ApplyChangeRecordException.
                    throw new ApplyChangeRecordException(new StringBuilder("Cannot load view description: ").append(e.getMessage()).toString(), e);
                }
                mgr.finalDirty = true;
                break;
            case TableDescriptionChangeItem.DESC_CREATE :
                // A created description is rebuilt from the id, section, index and new name stored
                // in the item.
                ci.desc = mgr.newViewDescriptionFromCR(ci.getId(), ci.section, ci.index, ci.newName, lastModified);
                break;
            default : return false;
            }
            // Reached only for handled types, so the analyzer sees every change this loader
            // applied.
            mgr.analyzer.analyseChangeItem(ci, userId, lastModified);
            return true;
        }
        return false;
    }

    @Override
    public void finalizeChangeRecordReading() {
        // nothing

    }

    /**
     * Copy a table description object by writing it into a store and
     * recreate it within this method.
     * @param desc The description, which shall be duplicated.
     * @return The duplicate of {@code desc}.
     */
    public TableDescription copyTableDescription(final TableDescription desc) {
        try {
            // Copies by marshalling to XML and reading it back into a new instance; an IOException
            // yields null instead of a copy.
            return memento.loadAndInstantiate(new StringReader(memento.marshal(desc)), null);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String fillViewDescription(final TableDescription desc) {
        int state;
        synchronized (this) {
            // Null or already loaded descriptions return the empty string, not their XML.
            if (desc == null || desc.state == IViewDescription.LOADED) {
                return "";
            }
            state = desc.state;
            // Marking LOADING under the lock claims the description; if it was already LOADING,
            // the old state is remembered so this caller waits instead of loading.
            desc.state = IViewDescription.LOADING;
        }
        if (state == IViewDescription.LOADING) {
            // Polls every 100 ms until the owning thread sets LOADED; loadContent sets LOADED even
            // on failure, and the waiter gets an empty string.
            while (desc.state == IViewDescription.LOADING) {
                try {Thread.sleep(100);}catch(InterruptedException e) {/*nothing*/}
            }
            return "";
        }
        // Only the caller that claimed an UNLOADED description reads its XML and gets the XML
        // back.
        return loadContent(desc);

    }

    /**
     * private helper method for the loading of the view's content.
     * @param desc The view, whose content shall be loaded.
     * @return The content is returned. If some IOException occurred, then
     * {@code null} is returned, otherwise an String. If the loaded
     * string is the empty String, then the corresponding view is (probably) empty.
     */
    private String loadContent(final TableDescription desc) {
        try {
            String xml = pers.getTableDescription(String.valueOf(desc.id));
            if (xml != null) {
                // When no stored XML exists, the description keeps its current fields but is still
                // marked loaded below.
                memento.loadAndInstantiate(new StringReader(xml), desc);
            }
            desc.state = IViewDescription.LOADED;
            return xml;
        } catch (IOException e) {
            Logger.logInternalError(this, new StringBuilder("Cannot load view: ").append(desc.id).toString(), e);
            // An unreadable description also ends loaded, so callers waiting in
            // fillViewDescription do not poll forever.
            desc.state = IViewDescription.LOADED;
            return null;
        }
    }

    @Override
    public int getAdminHistoryRecordType() {
        // Fixed type number under which this loader's admin history records are identified.
        return 2;
    }

    @Override
    public IAdminHistoryDataRecord loadHistoryRecord(
            final DataInputStream in) throws IOException {
        // Record parsing is delegated to ViewHistoryDataRecord.
        return ViewHistoryDataRecord.load(in);
    }
}
