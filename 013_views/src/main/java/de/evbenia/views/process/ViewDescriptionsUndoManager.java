/*
 * Turns the undo list of view-description and section transactions into one ordered list of change
 * items. Each transaction type is mapped to create, delete, rename or move items and gathered in
 * separate buckets. Renames and moves are keyed by element, so only the last one per section or
 * description is kept. The buckets are then merged with creations first, followed by deletions,
 * renames and moves. Moves of deleted descriptions are pruned, as are renames of created or
 * deleted elements. Section and view state is read from the ViewDescriptionsManager given to the
 * constructor.
 */
package de.evbenia.views.process;

import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.jobs.CopyElementJob;
import de.evbenia.core.commands.jobs.DeleteElementJob;
import de.evbenia.core.commands.jobs.ReorderJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.undo.UndoService;
import de.evbenia.views.entities.Section;
import de.evbenia.views.forms.entities.FormDescription;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.views.forms.persistence.FormDescriptionChangeItem;
import de.evbenia.views.jobs.CreateMergerViewJob;
import de.evbenia.views.jobs.NewViewElementJob;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.persistence.TableDescriptionChangeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** This undo manager is responsible for collecting changes within 
 * {@link TableDescription}s and {@link FormDescription}s and their sections.
 */
public class ViewDescriptionsUndoManager extends UndoManager {

    //~ Instance/static variables .............................................................................................

    private final ViewDescriptionsManager mgr;

    //~ Constructors ..........................................................................................................

    public ViewDescriptionsUndoManager(ViewDescriptionsManager mgr) {
        this.mgr = mgr;
        // Registration happens inside the constructor, after mgr is assigned, so the default
        // UndoService knows the instance as soon as it exists.
        UndoService.getDefault().registerUndoManager(this);
    }

    //~ Methods ...............................................................................................................

    /** The created list is already sorted appropriately. */
    @Override
    public List<TableDescriptionChangeItem> collectOverallChanges() {

        // containers for ChangeItems

        List<TableDescriptionChangeItem> container = new ArrayList<>();

        List<TableDescriptionChangeItem> sectionCreates = new ArrayList<>();
        List<TableDescriptionChangeItem> sectionDeletes = new ArrayList<>();

        List<TableDescriptionChangeItem> descCreates = new ArrayList<>();
        List<TableDescriptionChangeItem> descDeletes = new ArrayList<>();

        // A later rename or move of the same element replaces the earlier entry in these maps, so
        // the collected item always reflects the last transaction for that element.
        Map<Object, TableDescriptionChangeItem> names = new HashMap<>();
        Map<Object, TableDescriptionChangeItem> reorders = new HashMap<>();

        // collect all changes

        for (ITransaction tr : undoList) {

            // For these jobs the dirty element is the single object that was created or copied,
            // either a Section or a view description.
            if (tr instanceof NewViewElementJob || tr instanceof CopyElementJob) {

                Object element = ((Transaction) tr).getDirtyElement();

                if (element instanceof Section) {
                    collectNewSection(sectionCreates, (Section) element);
                } else if (element instanceof IViewDescription) {

                    IViewDescription desc = (IViewDescription) element;

                    // A description that was created and then deleted within the same undo list
                    // yields no creation item.
                    if (desc.isDeleted()) {
                        continue;
                    }

                    createCreationItem(descCreates, desc);
                }
            } else if (tr instanceof DeleteElementJob) {

                // A DeleteElementJob carries a set of the deleted objects as its dirty element,
                // not a single object.
                @SuppressWarnings("unchecked")
                Set<Object> dirtySet = ((Set<Object>) (((Transaction) tr).getDirtyElement()));

                for (Object element : dirtySet) {

                    if (element instanceof Section) {
                        continue;
                    } else if (element instanceof IViewDescription && !descCreates.remove(element)) {

                        // A delete item is only built when removing the element from descCreates
                        // reports no match.
                        IViewDescription desc = (IViewDescription) element;

                        // Every section's deleted entries are searched by identity to find where
                        // the description lived, so the item records that section's original name;
                        // if no section lists it as deleted, no delete item is produced.
                        SECTIONS:
                        for (Section section : mgr.allSections.getAllEntries()) {
                            for (IViewDescription deleted : section.allEntries.getDeletedEntries()) {
                                if (desc == deleted) {
                                    TableDescriptionChangeItem ti = new TableDescriptionChangeItem(TableDescriptionChangeItem.DESC_DELETE, desc,
                                        section.getOrigName(), -1);
                                    ti.wasPublic = !desc.isPersonal();
                                    descDeletes.add(ti);
                                    break SECTIONS;
                                }
                            }
                        }
                    }
                }
            } else if (tr instanceof SetValueJob) {
                Object element = ((Transaction) tr).getDirtyElement();

                SetValueJob setJob = (SetValueJob) tr;

                if (element instanceof Section) {

                    Section section = (Section) element;

                    // Renames of empty sections are ignored, just as collectNewSection ignores
                    // empty new sections.
                    if (!section.allEntries.isEmpty()) {
                        TableDescriptionChangeItem ti = new TableDescriptionChangeItem(TableDescriptionChangeItem.SECTION_RENAME, section.getName(),
                            setJob.getOldValue());
                        ti.wasPublic = section.isPublic();
                        names.put(section, ti);
                        section.origName = null;
                    }
                } else if (element instanceof IViewDescription) {

                    IViewDescription desc = (IViewDescription) element;

                    names.put(desc, new TableDescriptionChangeItem(TableDescriptionChangeItem.DESC_RENAME, desc, setJob.getOldValue()));
                }
            } else if (tr instanceof ReorderJob) {
                Object parent = ((ReorderJob) tr).getParent();

                @SuppressWarnings("unchecked")
                Set<Object> droppedElements = (Set<Object>) ((ReorderJob) tr).getDirtyElement();

                Section oldSection;

                Section section;

                if (parent instanceof Section) {
                    section = (Section) parent;

                    // owners is read in step with the iteration order of droppedElements, so the
                    // i-th owner must be the former section of the i-th dropped description.
                    int i = 0;
                    for (Object dropped : droppedElements) {
                        IViewDescription desc = (IViewDescription) dropped;
                        // The target index comes from the section's current entries, not from the
                        // job; a description that is now the third entry gets index 2.
                        int newIndex = section.allEntries.indexOf(desc);

                        oldSection = (Section) ((ReorderJob) tr).owners.get(i++);

                        TableDescriptionChangeItem item = new TableDescriptionChangeItem(TableDescriptionChangeItem.DESC_MOVE, desc,
                            section.getOrigName(), newIndex);
                        item.oldName = oldSection.getOrigName();
                        reorders.put(desc, item);
                    }
                } else {
                    // A null parent means top-level sections were reordered; deleted and empty
                    // sections are skipped, and each position is read from mgr.allSections as it
                    // is now.
                    if (parent == null) {
                        for (Object dropped : droppedElements) {
                            section = (Section) dropped;

                            if (section.isDeleted() || section.allEntries.isEmpty()) {
                                continue;
                            }

                            reorders.put(section, new TableDescriptionChangeItem(TableDescriptionChangeItem.SECTION_MOVE,
                                section.getOrigName(), mgr.allSections.indexOf(section)));
                        }
                    }
                }
            } else if (tr instanceof CreateMergerViewJob) {
                // nothing to record
            } else {
                // Unknown transaction types are logged and skipped, so collection continues with
                // the rest of the list.
                Logger.logInternalError(this, "unhandled transaction: " + tr, null);
            }
        }

        // handle creation of desired descriptions

        if (mgr.newDesc != null && !mgr.newDesc.isDeleted()) {
            // The manager's pending new description gets a creation item even without a
            // transaction, unless it has been deleted.
            createCreationItem(descCreates, mgr.newDesc);
        }

        // Walking backwards while inserting at index 0 keeps the original order: for [a, b], b is
        // inserted first, then a ahead of it, giving [a, b].
        for (int i = descCreates.size() - 1; i >= 0; i--) {
            container.add(0, descCreates.get(i));
        }

        // handle sections

        for (int i = sectionCreates.size() - 1; i >= 0; i--) {
            TableDescriptionChangeItem ci = sectionCreates.get(i);
            // Section creations are prepended the same way after the description creations, so
            // they come first: [s1, s2, a, b].
            container.add(0, ci);
        }

        // These lists are appended from last to first, so deletions [x, y] end up as y, x in the
        // result.
        for (int i = sectionDeletes.size() - 1; i >= 0; i--) {
            container.add(sectionDeletes.get(i));
        }

        for (int i = descDeletes.size() - 1; i >= 0; i--) {
            container.add(descDeletes.get(i));
        }

        // Renames and moves follow all creations and deletions; their order among themselves is
        // the HashMap's iteration order, which is unspecified.
        container.addAll(names.values());
        container.addAll(reorders.values());

        // sort out unnecessary entries
        sectionCreates.addAll(sectionDeletes);
        // After these merges, the rename checks below compare against both the creation and the
        // deletion items.
        descCreates.addAll(descDeletes);

        Iterator<TableDescriptionChangeItem> it = container.iterator();
        NEXT_ENTRY:
        while (it.hasNext()) {
            TableDescriptionChangeItem entry = it.next();
            // A move of a description that also has a delete item is dropped; descriptions are
            // matched by identity.
            if (entry.getChangeType() == TableDescriptionChangeItem.DESC_MOVE) {

                for (TableDescriptionChangeItem item : descDeletes) {
                    if (entry.desc == item.desc) {
                        it.remove();
                        continue NEXT_ENTRY;
                    }
                }
            } else if (entry.getChangeType() == TableDescriptionChangeItem.SECTION_RENAME) {

                for (TableDescriptionChangeItem item : sectionCreates) {
                    // A section rename is dropped when its section equals the section of any
                    // section creation or deletion item.
                    if (entry.section.equals(item.section)) {
                        it.remove();
                        continue NEXT_ENTRY;
                    }
                }
            } else if (entry.getChangeType() == TableDescriptionChangeItem.DESC_RENAME) {
                // A description rename is dropped when the same description instance has a
                // creation or deletion item.
                for (TableDescriptionChangeItem item : descCreates) {
                    if (entry.desc == item.desc) {
                        it.remove();
                        continue NEXT_ENTRY;
                    }
                }
            }
        }

        return container;
    }

    //~ Private methods .......................................................................................................

    private void createCreationItem(List<TableDescriptionChangeItem> descCreates, IViewDescription desc) {

        // Expects mgr.getSection to find a section for desc; the index is the description's
        // position at collection time.
        Section section = mgr.getSection(desc);
        int index = section.allEntries.indexOf(desc);

        TableDescriptionChangeItem ci = null;

        // The concrete description class chooses both the item class and its change type.
        if (desc instanceof TableDescription) {
            // Table descriptions get DESC_CREATE, form descriptions FORM_CREATE and reports REPORT_CREATE.
            ci = new TableDescriptionChangeItem(TableDescriptionChangeItem.DESC_CREATE, desc, section.getOrigName(), index);
        } else if (desc instanceof FormDescription) {
            ci = new FormDescriptionChangeItem(FormDescriptionChangeItem.FORM_CREATE, desc, section.getOrigName(), index);
        } else if (desc instanceof ReportDescription) {
            ci = new FormDescriptionChangeItem(FormDescriptionChangeItem.REPORT_CREATE, desc, section.getOrigName(), index);
        }
        descCreates.add(ci);
    }

    /**
     * Records a SECTION_CREATE item with the section's current name and its position in
     * mgr.allSections.
     */
    private void collectNewSection(List<TableDescriptionChangeItem> sectionCreates, Section section) {

        // An empty section produces no item, which is why the rename handling above also skips
        // empty sections.
        if (!section.allEntries.isEmpty()) {
            // not interesting if an empty section has been created

            int index = mgr.allSections.indexOf(section);

            TableDescriptionChangeItem ti = new TableDescriptionChangeItem(TableDescriptionChangeItem.SECTION_CREATE, section.getName(), index);

            sectionCreates.add(ti);
        }
    }
}
