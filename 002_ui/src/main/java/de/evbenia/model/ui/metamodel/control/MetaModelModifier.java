/*
 * Turns the edits recorded by the meta-model editor's controller into changes of the live meta
 * model and of the elements already stored for it. analyseMMChanges sorts the controller's change
 * operations by type, property and relation facade, keyed by change kind. It then drops changes
 * that cancel out or no longer differ from the stored definitions. implementChanges runs that
 * analysis and applies type changes, deferred host-type assignments, property changes and relation
 * changes in that order, converting stored values, marking type managers dirty and collecting
 * history records. The three grouping maps are state shared by both methods, and every
 * implementChanges call ends by clearing the controller's undo list.
 */
package de.evbenia.model.ui.metamodel.control;

import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.commands.jobs.DeleteElementJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.ColorUtil;
import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.history.MMChangeEventKey;
import de.evbenia.model.metamodel.history.MMHistoryDataRecord;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.ControlledPathTypeManager;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.PropertyChangeEvent;
import de.evbenia.model.ui.RelationChangeEvent;
import de.evbenia.model.ui.TypeChangeEvent;
import de.evbenia.model.ui.transactions.IRelationTransaction;
import de.evbenia.model.ui.transactions.ITypeTransaction;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;


/** This modifier collects and checks all changes in the metametamodell
 *  for consistency and then converts them to operations on the real meta model.
 *
 */
public class MetaModelModifier {

    /**
     * Supplies the recorded change operations and the component environment, and owns the undo
     * list that implementChanges empties at the end of each run.
     */
    private final MMEditorController controller;
    
    /**
     * Gives access to each type's manager for its element array, dirty flag and deletion mark. It
     * stays null when the controller has no environment, and then the helpers below return no
     * elements and mark nothing.
     */
    private ModelKernelManager kmgr;
    /**
     * Its event listeners are unhooked while changes are applied and hooked again afterwards. It
     * is also told about property type changes, deleted properties and deleted types. It is null
     * when there is no environment.
     */
    private ModelHistoryManager hmgr;
    /**
     * Used to initialise controlled-path type definitions before controlled-path changes are
     * compared, and to supply the type of newly created controlled-path properties.
     */
    private ControlledPathTypeManager cmgr;
    /**
     * Its global validation context activates rules before definitions are changed and updates
     * paths after all changes are in place.
     */
    private VariablesManager vmgr;

    /**
     * Change transactions per type facade, held in one inner map keyed by change kind. Both maps
     * are filled and pruned by analyseMMChanges and read by implementChanges.
     */
    private ListSortedMap<TypeFacade, ListSortedMap<TypeChangeEvent, Transaction>> typeList;
    /**
     * Change transactions per property facade, keyed by change kind, filled and pruned the same
     * way as typeList.
     */
    private ListSortedMap<PropertyFacade, ListSortedMap<PropertyChangeEvent, Transaction>> propertyList;
    /**
     * Change transactions per relation facade, keyed by change kind. Relation entries are pruned
     * as a whole, not kind by kind.
     */
    private ListSortedMap<RelationFacade, ListSortedMap<RelationChangeEvent, Transaction>> relationList;


    /**
     * @param controller1 controller that holds the undo stack
     */
    public MetaModelModifier(MMEditorController controller1) {

        controller = controller1;

        // Without an environment all four managers stay null. The null checks on kmgr and hmgr
        // further down let the modifier run in that state.
        if (controller.env != null) {
            kmgr = (ModelKernelManager) controller.env.getComponent("KernelManager");
            hmgr = (ModelHistoryManager) controller.env.getComponent("HistoryManager");
            cmgr = (ControlledPathTypeManager) controller.env.getComponent("ControlledPathTypeManager");
            vmgr = (VariablesManager) controller.env.getComponent("VariablesManager");
        }

    }


    /**
     * Rebuilds the three grouping maps from the controller's events and prunes them. It returns
     * true only if at least one type, property or relation still has a pending change. A set-value
     * job is filed under the facade it changed, and a delete job adds a deleted entry for each
     * type or property facade it removes. Type and relation transactions are filed under the type
     * or relation they report, with one slot per change kind.
     */
    public synchronized boolean analyseMMChanges() {
        
        // The three maps are created on the first analysis and then cleared and reused by later calls.
        if (typeList == null) {
            typeList = new ListSortedMap<TypeFacade, ListSortedMap<TypeChangeEvent, Transaction>>();
            propertyList = new ListSortedMap<PropertyFacade, ListSortedMap<PropertyChangeEvent, Transaction>>();
            relationList = new ListSortedMap<RelationFacade, ListSortedMap<RelationChangeEvent, Transaction>>();
        } else {
            typeList.clear();
            propertyList.clear();
            relationList.clear();
        }

        // 0. Analyse the modification lists from the perspective of changes.
        Object element;
        // Only SetValueJob, DeleteElementJob, ITypeTransaction and IRelationTransaction operations
        // are collected. Any other kind of operation in the event list is ignored.
        for (IChangeOperation entry : controller.getAllEvents()) {
            
            // A set-value job on an element that is not a type, property or relation facade is
            // skipped.
            if (entry instanceof SetValueJob) {
                element = ((SetValueJob) entry).element;
                if (element instanceof TypeFacade) {
                    // The change kind comes from the job's message key. The cast to
                    // TypeChangeEvent throws ClassCastException if the key is of another kind.
                    TypeChangeEvent key = (TypeChangeEvent) getMsgKey(entry);
                    ListSortedMap<TypeChangeEvent, Transaction> map =
                    typeList
                        .get(element);
                    // The inner map is created lazily, on the first change seen for a facade. The
                    // same pattern repeats for each facade kind below.
                    if (map == null) {
                        map = new ListSortedMap<TypeChangeEvent, Transaction>();
                        typeList.put((TypeFacade) element, map);
                    }
                    map.put(key, (Transaction) entry);
                } else if (element instanceof PropertyFacade) {
                    PropertyChangeEvent key = (PropertyChangeEvent) getMsgKey(entry);
                    ListSortedMap<PropertyChangeEvent, Transaction> map =
                    propertyList
                        .get(element);
                    if (map == null) {
                        map = new ListSortedMap<PropertyChangeEvent, Transaction>();
                        propertyList.put((PropertyFacade) element, map);
                    }
                    map.put(key, (Transaction) entry);
                } else if (element instanceof RelationFacade) {
                    RelationChangeEvent key = (RelationChangeEvent) getMsgKey(entry);
                    ListSortedMap<RelationChangeEvent, Transaction> map =
                    relationList
                        .get(element);
                    if (map == null) {
                        map = new ListSortedMap<RelationChangeEvent, Transaction>();
                        relationList.put((RelationFacade) element, map);
                    }
                    map.put(key, (Transaction) entry);
                }
            } else if (entry instanceof DeleteElementJob) {
                // One delete job can remove several elements, and each type or property facade
                // among them gets a deleted entry pointing at the same job. Relation facades
                // inside a delete job are not filed here.
                for (IManaged element1 : ((DeleteElementJob) entry).elements) {
                    if (element1 instanceof TypeFacade) {
                        TypeChangeEvent key = TypeChangeEvent.deleted;
                        ListSortedMap<TypeChangeEvent, Transaction> map =
                                typeList.get(element1);
                        if (map == null) {
                            map = new ListSortedMap<TypeChangeEvent, Transaction>();
                            typeList.put((TypeFacade) element1, map);
                        }
                        map.put(key, (Transaction) entry);
                    } else if (element1 instanceof PropertyFacade) {
                        PropertyChangeEvent key = PropertyChangeEvent.deleted;
                        ListSortedMap<PropertyChangeEvent, Transaction> map =
                                propertyList.get(element1);
                        if (map == null) {
                            map = new ListSortedMap<PropertyChangeEvent, Transaction>();
                            propertyList.put((PropertyFacade) element1, map);
                        }
                        map.put(key, (Transaction) entry);
                    }
                }
            } else if (entry instanceof ITypeTransaction) {
                // Type transactions are filed under the facade returned by getType, with the kind
                // taken from the transaction's message key.
                ITypeTransaction event = (ITypeTransaction) entry;
                ListSortedMap<TypeChangeEvent, Transaction> map =
                        typeList.get(event.getType());
                if (map == null) {
                    map = new ListSortedMap<TypeChangeEvent, Transaction>();
                    typeList.put(event.getType(), map);
                }
                map.put((TypeChangeEvent) getMsgKey(entry), (Transaction) event);
            } else if (entry instanceof IRelationTransaction) {
                IRelationTransaction event = (IRelationTransaction) entry;
                ListSortedMap<RelationChangeEvent, Transaction> map =
                        relationList.get(event.getRelation());
                if (map == null) {
                    map = new ListSortedMap<RelationChangeEvent, Transaction>();
                    relationList.put(event.getRelation(), map);
                }
                RelationChangeEvent key = (RelationChangeEvent) getMsgKey(entry);
                // If this relation already has a transaction of the same kind for the other end,
                // the reverse flags differ. The new transaction is then marked to cover both
                // sides, so implementChanges later runs the cardinality step once for each end.
                IRelationTransaction old = (IRelationTransaction) map.get(key);
                if (old != null) {
                    if (old.getReverse() != event.getReverse()) {
                        event.setBothSides();
                    }
                }
                map.put(key, (Transaction) event);
            }
        }

        // 1. Remove set value transactions of facades, if no real difference exists e.g.
        // these events had an effect, but these effects have been undone later.
        Iterator<TypeFacade> it = typeList.keyList().iterator();
        while (it.hasNext()) {
            TypeFacade type = it.next();
            ListSortedMap<TypeChangeEvent, Transaction> map = typeList.get(type);
            // The keys are copied and sorted into the enum's declaration order. Working on the
            // copy lets the cases below remove entries from the map without disturbing this loop.
            List<TypeChangeEvent> keys = new ArrayList<TypeChangeEvent>(map.keyList());
            Collections.sort(keys);
            for (TypeChangeEvent key : keys) {
                Transaction event = map.get(key);
                // An earlier case may already have removed this kind, for example by clearing the
                // map when created and deleted meet. Such kinds now return null and are skipped.
                if (event == null) {
                    continue;
                }
                TypeFacade facade = type;
                TypeDefinition td1 = type.td;
                switch (key) {
                // A type both created and deleted in this session never reaches the meta model. If
                // created is reached first, it clears every kind. If deleted is reached first, it
                // removes only that pair.
                case created:
                    if (map.containsKey(TypeChangeEvent.deleted)) {
                        map.clear();
                    }
                    break;
                case deleted:
                    if (map.containsKey(TypeChangeEvent.created)) {
                        map.remove(TypeChangeEvent.created);
                        map.remove(TypeChangeEvent.deleted);
                    }
                    break;
                // A name change is kept even when the names match and is dropped only for deleted
                // facades, because implementChanges also uses it to rename reverse properties.
                case nameChanged:
                    if (facade.isDeleted()) {
                        map.remove(key);
                    }
                    break;
                case displayChanged:
                    // This case and the ones after it drop their kind when the facade is deleted
                    // or when its current value equals the one in the type definition, that is,
                    // when edits were undone back to the saved state. Example: changing the
                    // display from "A" to "B" and back to "A" leaves equal strings, so
                    // displayChanged is removed.
                    if (facade.isDeleted() || StringUtil.equal(facade.display.get(), td1.getStringRep())) {
                        map.remove(key);
                    }
                    break;
                case hostTypeChanged:
                    // Host types are compared by identity, not by StringUtil.equal.
                    if (facade.isDeleted() || facade.hostType.get() == td1.hostType) {
                        map.remove(key);
                    }
                    break;
                case moved:
                    if (facade.isDeleted() ||
                            (td1.x == facade.loc.get().getX() && td1.y == facade.loc.get().getY())) {
                        map.remove(key);
                    }
                    break;
                case descriptionChanged:
                    if (facade.isDeleted() || StringUtil.equal(facade.desc.get(), td1.info)) {
                        map.remove(key);
                    }
                    break;
                case responsibleChanged:
                    if (facade.isDeleted() || StringUtil.equal(facade.responsible.get(), td1.responsible)) {
                        map.remove(key);
                    }
                    break;
                case colorChanged:
                    // The facade's color is converted to its string form so it can be compared
                    // with the color string stored in the definition.
                    if (facade.isDeleted() || StringUtil.equal(ColorUtil.getColorString(facade.color), td1.color)) {
                        map.remove(key);
                    }
                    break;
                case historyChanged:
                    // The history setting is compared by identity with the definition's value.
                    if (facade.isDeleted() || facade.history == td1.history) {
                        map.remove(key);
                    }
                }
            }
            // A facade with no kinds left is removed, so typeList keeps only types that have real
            // changes.
            if (map.isEmpty()) {
                it.remove();
                typeList.remove(type);
            }
        }

        // Properties are pruned in three stages. First the deletion state of the owning type and
        // of the property itself is checked, then each kind in turn, and finally maps left empty
        // are removed.
        Iterator<PropertyFacade> propIt = propertyList.keyList().iterator();
        while (propIt.hasNext()) {
            PropertyFacade facade = propIt.next();
            ListSortedMap<PropertyChangeEvent, Transaction> map = propertyList.get(facade);
            // If the owning type is deleted, every change to its properties is dropped. Deleting
            // the type in implementChanges already records its properties as deleted.
            if (facade.type.isDeleted()) {
                map.clear();
            } else if (facade.isDeleted()) {
                // A property created and deleted in the same session is discarded entirely. The
                // continue skips the per-kind checks, since nothing is left to check.
                if (map.containsKey(PropertyChangeEvent.created)) {
                    propIt.remove();
                    propertyList.remove(facade);
                    continue;
                } else {
                    // For a deleted property that existed before, only its deleted transaction is
                    // kept and every other kind is discarded.
                    Transaction ev = map.get(PropertyChangeEvent.deleted);
                    map.clear();
                    map.put(PropertyChangeEvent.deleted, ev);
                }
            }
            List<PropertyChangeEvent> keys = new ArrayList<PropertyChangeEvent>(map.keyList());
            Collections.sort(keys);
            // The label lets the created case stop checking the remaining kinds of this property;
            // those kinds stay in the map and are applied as recorded.
            keyLoop:
            for (PropertyChangeEvent key : keys) {
                Transaction event = map.get(key);
                if (event == null) {
                    continue;
                }
                PropertyDefinition pd1 = facade.pd;
                switch (key) {
                case created:
                    // Created together with deleted cancels out, and both entries are removed.
                    if (map.containsKey(PropertyChangeEvent.deleted)) {
                        map.remove(PropertyChangeEvent.created);
                        map.remove(PropertyChangeEvent.deleted);
                    } else if (facade.pd == null) {
                        facade.pd = pd1 = new PropertyDefinition(facade.type.td,facade.getName(), facade.getTargetType());                        
                        // a new property ends the check of its further changes
                        break keyLoop;
                    } else {
                        // If the definition already exists, its name and type are refreshed from
                        // the facade before the remaining kinds are skipped.
                        pd1.setName(facade.getName());
                        pd1.setType(facade.getTargetType());
                        break keyLoop;
                    }
                    break;
                case nameChanged:
                    // Unlike a type rename, a property rename is dropped when the facade's name
                    // already equals the definition's name.
                    if (facade.isDeleted() || StringUtil.equal(facade.getName(), pd1.getName())) {
                        map.remove(key);
                    }
                    break;
                case typeChanged:
                    // Target types are compared by identity.
                    if (facade.isDeleted() || facade.getTargetType() == pd1.getType()) {
                        map.remove(key);
                    }
                    break;
                case fixedValuesChanged:
                    if (facade.isDeleted() || StringUtil.equal(facade.fixValues.get(), pd1.getValues())) {
                        map.remove(key);
                    }
                    break;
                case defaultFormatChanged:
                    if (facade.isDeleted() || StringUtil.equal(facade.getPattern(), pd1.defltFormat)) {
                        map.remove(key);
                    }
                    break;
                case displayChanged:
                    if (facade.isDeleted() || StringUtil.equal(facade.defltHeading.get(), pd1.defltHeadline)) {
                        map.remove(key);
                    }
                    break;
                case copyChanged:
                    // The copy, unique and history flags are compared by identity with the
                    // definition's fields.
                    if (facade.isDeleted() || facade.copy.get() == pd1.copy) {
                        map.remove(key);
                    }
                    break;
                case uniqueChanged:
                    if (facade.isDeleted() || facade.unique.get() == pd1.unique) {
                        map.remove(key);
                    }
                    break;
                case historyChanged:
                    if (facade.isDeleted() || facade.history.get() == pd1.history) {
                        map.remove(key);
                    }
                    break;
                case defltValueChanged:
                    // A default-value change is kept for every live property; no comparison with
                    // the definition is made.
                    if (facade.isDeleted()) {
                        map.remove(key);
                    }
                    break;
                case descriptionChanged:
                    if (facade.isDeleted() || StringUtil.equal(facade.desc.get(), pd1.info)) {
                        map.remove(key);
                    }
                    break;
                case responsibleChanged:
                    if (facade.isDeleted() || StringUtil.equal(facade.responsible.get(), pd1.responsible)) {
                        map.remove(key);
                    }
                    break;
                case controlledPathChanged:
                    // The controlled-path type definitions are initialised before the definition's
                    // values are read and compared with the facade's path. This case always casts
                    // the facade to CPathFacade.
                    cmgr.initializeControlledPathTypeDefinitions();
                    String values = pd1.getValues();
                    if (facade.isDeleted() || StringUtil.equal(((CPathFacade) facade).getPath(), values)) {
                        map.remove(key);
                    }
                }
            }
            if (map.isEmpty()) {
                propIt.remove();
                propertyList.remove(facade);
            }
        }

        // Relations are pruned as a whole. Created together with deleted clears everything,
        // deleted alone keeps only the deleted transaction, and otherwise a deleted facade or one
        // with a deleted end loses all its changes. Any other map is kept unchanged.
        Iterator<RelationFacade> relIt = relationList.keyList().iterator();
        while (relIt.hasNext()) {
            RelationFacade facade = relIt.next();
            ListSortedMap<RelationChangeEvent, Transaction> map =
                    relationList.get(facade);
            if (map.containsKey(RelationChangeEvent.deleted)) {
                if (map.containsKey(RelationChangeEvent.created)) {
                    map.clear();
                } else {
                    Transaction ev = map.get(RelationChangeEvent.deleted);
                    map.clear();
                    map.put(RelationChangeEvent.deleted, ev);
                }
            } else if (map.containsKey(RelationChangeEvent.created) && map.containsKey(RelationChangeEvent.deleted)) {
                map.clear();
            } else if (facade.isDeleted()) {
                map.clear();
            } else if (facade.end1.isDeleted() || facade.end2.isDeleted()) {
                map.clear();
            }
            if (map.isEmpty()) {
                relIt.remove();
                relationList.remove(facade);
            }
        }

        // The result tells implementChanges whether there is anything to apply.
        if (typeList.isEmpty() && propertyList.isEmpty() && relationList.isEmpty()) {
            return false;
        }
        return true;
    }


    /**
     * 
     * @param task progress bar task to process the metametamodel
     * @return list of history record representing the MM-changes
     */
    public synchronized List<MMHistoryDataRecord> implementChanges(Task task) {

        // The task's current message is saved and replaced while rules are activated. It is
        // restored on both branches of the analysis result.
        II18nMsg oldTaskName = null;
        if (task != null) {
            oldTaskName = task.msg;
            task.setMsg(I18NKeys.activateRulesTask);
        }        


        // History records are collected in the order the changes are applied and returned to the
        // caller. The list stays empty when the analysis finds nothing.
        List<MMHistoryDataRecord> records = new ArrayList<MMHistoryDataRecord>();
        if (analyseMMChanges()) {
            
            // Validation and controlled-path rules are activated before any definition changes.
            // Paths are updated once all changes are in place, after the relation loop.
            vmgr.globalContext.validationCtx.activateRules();
            activateControlledPathRules();
            
            if (task != null) {
                task.setMsg(oldTaskName);
            }

            // History event listeners stay unhooked for the whole apply phase and are hooked again
            // only after all relation changes.
            if (hmgr != null) {
                hmgr.unhookEventUpdateListeners();
            }


            // 1. apply the changes to the real meta model
            // -------------------------------------------
            MetaModelManager mmm = (MetaModelManager) controller.env.getComponent("MetaModelManager");
            TypeDefinition other;
            // Host-type jobs are only collected during the type loop. They are written to the
            // definitions after every type has been processed.
            List<SetValueJob> hostChangedEvents = new ArrayList<SetValueJob>();

            // Counter for renaming created types whose name is already taken. It is shared by
            // every type created in this run and only grows. Example: creating "Order" when
            // "Order" exists gives "Order_double1"; if that is taken too, the suffix is appended
            // again, giving "Order_double1_double2".
            int doubleNameCounter = 1;

            Iterator<TypeFacade> it = typeList.keyList().iterator();
            while (it.hasNext()) {
                TypeFacade type = it.next();
                ListSortedMap<TypeChangeEvent, Transaction> map = typeList.get(type);
                List<TypeChangeEvent> keys = new ArrayList<TypeChangeEvent>(map.keyList());
                Collections.sort(keys);
                for (TypeChangeEvent key : keys) {
                    Transaction event = map.get(key);
                    if (event == null) {
                        continue;
                    }
                    TypeFacade facade = type;
                    TypeDefinition td = type.td;
                    switch (key) {
                    case created:
                        // When a rename is also recorded, the nameChanged case writes the name, so
                        // the facade's name is not copied here.
                        if (!keys.contains(TypeChangeEvent.nameChanged)) {
                            td.setName(facade.getName());
                        }
                        // Color and location are copied from the facade because a created type has
                        // no earlier values in its definition.
                        facade.updateColor();
                        facade.updateLocation();

                        // guarantee, that type name is not empty or already in use
                        if (td.getName().trim().isEmpty()) {
                            // A blank name, including one of only spaces, is replaced before the
                            // uniqueness check so the type can be looked up by name.
                            td.setName("Empty");
                        }

                        // Loops until no other type holds the name. A lookup that finds this
                        // definition itself also counts as free.
                        while (true) {
                            other = mmm.getMetaModel().getType(td.getName());
                            if (other == null || other == td) {
                                break;
                            }
                            td.setName(td.getName() + "_double" + doubleNameCounter++);
                        }

                        // The type is added to the meta model only after its name is unique, and
                        // its type manager is then marked dirty.
                        mmm.getMetaModel().addType(td);
                        setTypeDirty(td);

                        // The record carries the facade's name, which can differ from the stored
                        // name after the blank or duplicate adjustments above.
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.typeCreated, td,
                                new String[] { facade.getName() }));
                        break;
                    case deleted:
                        // remove type
                        if (task != null) {
                            // The removal message replaces the task message for this type only and
                            // is restored at the end of the case.
                            oldTaskName = task.msg;
                            task.setMsg(I18NKeys.removeUserTypeTask);
                        }
                        // The type and each of its own properties are recorded as deleted.
                        // Properties of other types that point to this type are then cleared in
                        // every element, removed from their owner, notified and recorded as
                        // deleted too.
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.typeDeleted, td));
                        for (PropertyDefinition pd1 : td.propDefs) {
                            records.add(new MMHistoryDataRecord(MMChangeEventKey.propDeleted, pd1));
                        }

                        for (TypeDefinition rtd : mmm.getMetaModel().types) {
                            if (rtd == td) {
                                continue;
                            }
                            // An explicit iterator is used so a matching property can be removed
                            // from its owner's propDefs while the list is being walked.
                            for (Iterator<PropertyDefinition> it2 = rtd.propDefs.iterator(); it2.hasNext();) {
                                PropertyDefinition rpd = it2.next();
                                if (rpd.getType() == td) {
                                    for (TypedElement te : getElements(rtd)) {
                                        try {
                                            PropertyHandler.clearPropertyList(te, rpd);
                                        } catch (InvalidArgumentException e) {
                                            Logger.logInternalError(this,
                                                    "Problem during saving of MM: Didn't clear property list for "
                                                            + te + "." + rpd.getName(),
                                                    e);
                                        } catch (EvaluationException e) {
                                            Logger.logInternalError(this,
                                                    "Problem during saving of MM: Didn't clear property list for "
                                                            + te + "." + rpd.getName(),
                                                    e);
                                        }
                                    }
                                    it2.remove();
                                    notifyPropertyDeleted(rpd);
                                    records.add(new MMHistoryDataRecord(MMChangeEventKey.propDeleted, rpd));
                                }
                            }
                        }
                        // The type manager is flagged and the deletions are notified before the
                        // type is removed from the meta model.
                        setTypeToBeDeleted(td);
                        mmm.getMetaModel().removeUserType(td);
                        if (task != null) {
                            task.setMsg(oldTaskName);
                        }
                        break;
                    case nameChanged:
                        // rename this type
                        String oldName = type.td.getName();
                        type.updateName();
                        // For a type created in this run no rename is recorded, because the
                        // creation record already carries the name.
                        if (!keys.contains(TypeChangeEvent.created)) {
                            records.add(new MMHistoryDataRecord(MMChangeEventKey.typeNameChanged, td, new String[] {
                                oldName
                                    }));
                        }

                        // rename reverse relations that carry the old type name
                        oldName = StringUtil.decapitalize(oldName);
                        // Reverse properties named after the old type are renamed after the new
                        // one, and base-typed properties are skipped. Example: renaming type
                        // "Customer" to "Client" turns a reverse property called "customer" into
                        // "client"; reverse properties with any other name stay as they are.
                        for (PropertyDefinition pd1 : type.td.propDefs) {
                            if (!pd1.getType().isBaseType()) {
                                PropertyDefinition rpd = pd1.reverse;
                                if (rpd != null) {
                                    String name = rpd.getName();
                                    if (oldName.equals(name)) {
                                        rpd.setName(StringUtil.decapitalize(type.getName()));
                                    }
                                }
                            }
                        }
                        break;
                    case displayChanged:
                        type.updateDisplay();
                        break;
                    case hostTypeChanged:
                        // The job is kept for the deferred host assignment after the loop. The
                        // record stores the new host's name, or an empty string when there is
                        // none.
                        hostChangedEvents.add((SetValueJob) event);
                        TypeDefinition hostType = facade.hostType.get();
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.typeHostChanged, td, new String[] {
                            hostType != null ? hostType.getName() : ""
                                }));
                        break;
                    case moved:
                        type.updateLocation();
                        break;
                    case parentChildChanged:
                        // Switching parent/child on creates a "children" property at index 0 and a
                        // "parent" property at index 1 on the type itself, each the other's
                        // reverse. Children is always to-many, while parent is to-many only for
                        // TO_MANY. Nothing is created if "parent" already exists.
                        if (facade.prntChld != RelationFacade.TO_NONE && td.getPropDef("parent") == null) {
                            PropertyDefinition children = new PropertyDefinition(td, "children", td);
                            td.movePropDef(children, 0);
                            PropertyDefinition parent = new PropertyDefinition(td, "parent", td);
                            td.movePropDef(parent, 1);
                            parent.reverse = children;
                            children.reverse = parent;
                            children.setToMany(true);
                            if (facade.prntChld == RelationFacade.TO_MANY) { // many-to-many
                                parent.setToMany(true);
                            }
                        } else if (facade.prntChld == RelationFacade.TO_NONE) {
                            // Switching off removes both definitions, notifies their deletion and
                            // clears their values in every element of the type.
                            PropertyDefinition parent = td.getPropDef("parent");
                            PropertyDefinition children = td.getPropDef("children");
                            // remove parent/child definitions

                            if (parent != null) {
                                td.propDefs.remove(parent);
                                notifyPropertyDeleted(parent);
                                for (TypedElement te : getElements(td)) {
                                    try {
                                        PropertyHandler.clearPropertyList(te, parent);
                                    } catch (InvalidArgumentException e) {
                                        Logger.logInternalError(this,
                                                "Problem during saving of MM: Didn't clear property list for " + te
                                                        + "." + parent.getName(),
                                                e);
                                    } catch (EvaluationException e) {
                                    }
                                }
                            }
                            if (children != null) {
                                td.propDefs.remove(children);
                                notifyPropertyDeleted(children);
                                for (TypedElement te : getElements(td)) {
                                    try {
                                        PropertyHandler.clearPropertyList(te, children);
                                    } catch (InvalidArgumentException e) {
                                        Logger.logInternalError(this,
                                                "Problem during saving of MM: Didn't clear property list for " + te
                                                        + "." + children.getName(),
                                                e);
                                    } catch (EvaluationException e) {
                                    }
                                }
                            }
                        } else if (facade.prntChld == RelationFacade.TO_MANY) {
                            // Going to many turns each element's single parent value into a list.
                            // The list holds that parent, or is empty when no parent was set.
                            PropertyDefinition parent = td.getPropDef("parent");
                            if (!parent.isToMany()) {
                                parent.setToMany(true);
                                for (TypedElement te : getElements(td)) {
                                    IFieldEntry entry = te.getValueIfExist(parent);
                                    if (entry instanceof IEntryWrapper) {
                                        entry = ((IEntryWrapper) entry).getEntry();
                                    }
                                    TypedElement related = (TypedElement) entry;
                                    PropertyList list = te.newPropertyList(parent);
                                    if (related != null) {
                                        list.list.add(related);
                                    }

                                }
                                setTypeDirty(td);
                            }
                        } else if (facade.prntChld == RelationFacade.TO_ONE) {
                            // Going to one keeps, for each element, the first entry in its parent
                            // list that yields an element. Every later entry is unrelated through
                            // the children property.
                            PropertyDefinition parent = td.getPropDef("parent");
                            PropertyDefinition children = td.getPropDef("children");
                            if (parent.isToMany()) {
                                parent.setToMany(false);
                                for (TypedElement te : getElements(td)) {
                                    PropertyList list = (PropertyList) te.getValueIfExist(parent);
                                    if (list != null) {
                                        TypedElement related;
                                        boolean isFirst = true;
                                        for (IListEntry entry : list.list) {
                                            if (entry == null) {
                                                break; // no further relations can
                                                // exist
                                            }
                                            if (entry instanceof IEntryWrapper) {
                                                entry = (IListEntry) ((IEntryWrapper) entry).getEntry();
                                            }
                                            related = entry != null ? (TypedElement) entry.getValue() : null;
                                            if (isFirst) {
                                                te.setPropertyInternal(parent, related);
                                            } else {
                                                try {
                                                    PropertyHandler.unrelate(related, children, te);
                                                }
                                                catch (EvaluationException e) {
                                                    Logger
                                                    .logInternalError(this,
                                                            "Problem during saving of MM: Could not unrelate",
                                                            e);
                                                }
                                            }
                                            // isFirst stays true until an entry with a non-null
                                            // element has been written. Example: for the list [A,
                                            // B, C], parent is set to A and then B and C are
                                            // unrelated. If the first entry yields null, parent is
                                            // set to null, isFirst stays true, and the next entry
                                            // is written instead.
                                            isFirst &= related == null;
                                        }
                                    }
                                }
                                setTypeDirty(td);
                            }
                        }
                        // One record per parent/child change, carrying the new setting from the
                        // facade.
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.typePrntChldChanged, td, facade.prntChld));

                        break;
                    case descriptionChanged:
                        type.updateDescription();
                        break;
                    case responsibleChanged:
                        type.updateResponsible();
                        break;
                    case colorChanged:
                        type.updateColor();
                        break;
                    case historyChanged:
                        type.updateHistory();
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.typeHistoryChanged, td));
                    } // switch
                }
            }

            // Host types are assigned only after all type changes. By then a host created in this
            // run has already been added to the meta model.
            for (SetValueJob job : hostChangedEvents) {
                TypeFacade type = (TypeFacade) job.element;
                type.td.hostType = type.hostType.get();

            }

            // Properties are applied after types, so created types are already in the meta model
            // and deleted ones are gone.
            Iterator<PropertyFacade> propIt = propertyList.keyList().iterator();
            while (propIt.hasNext()) {
                PropertyFacade facade = propIt.next();
                ListSortedMap<PropertyChangeEvent, Transaction> map = propertyList.get(facade);
                List<PropertyChangeEvent> keys = new ArrayList<PropertyChangeEvent>(map.keyList());
                Collections.sort(keys);

                for (PropertyChangeEvent key : keys) {
                    Transaction event = map.get(key);
                    if (event == null) {
                        continue;
                    }
                    // This is the definition taken or built during analysis, including the one
                    // created there for a new property.
                    PropertyDefinition pd = facade.pd;
                    switch (key) {
                    case nameChanged:
                        // The old name is captured for the record before the facade's name is
                        // written.
                        String oldName = pd.getName();
                        pd.setName(facade.getName());
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.propNameChanged, pd, new String[] {
                            oldName
                                }));
                        break;
                    case typeChanged:
                        // Changing the type resets the formatter and converts every stored value
                        // of the property in the owner's elements, under a conversion task
                        // message.
                        TypeDefinition type = facade.getTargetType();

                        TypeDefinition oldType = pd.getType();

                        pd.setType(type);
                        pd.resetFormatter();

                        if (task != null) {
                            oldTaskName = task.msg;
                            task.setMsg(I18NKeys.convertPropertyTypeTask);
                        }

                        boolean changed = false;
                        for (TypedElement te : getElements(pd.getOwner())) {
                            IFieldEntry entry = te.getValueIfExist(pd);
                            if (entry instanceof TypedElement) {
                                entry = ((IEntryWrapper) entry).getEntry();
                            }
                            // An element without a value is skipped unless the property has a
                            // fixed values list. In that case the old type's default is adapted
                            // and stored.
                            if (entry == null) {
                                if (pd.getValuesList() == null) {
                                    continue;
                                } else {
                                    entry = pd.adaptValue(oldType.getDefaultValue());
                                }
                            }                            
                            if (entry != null) {

                                IFieldEntry entry1 = entry instanceof IEntryWrapper ? ((IEntryWrapper) entry).getEntry() : entry;
                                IFieldEntry adapted = null;

                                // A value equal to the old type's default is replaced by the
                                // adapted default, not by an adaptation of the value itself.
                                if (oldType.isDefaultValue(entry1)) {
                                    adapted = pd.adaptValue(oldType.getDefaultValue());
                                } else {
                                    adapted = pd.adaptValue(entry1);
                                }
                                // History entries are converted through the history manager. Other
                                // values are written with setFieldEntry, and if the stored result
                                // is a history entry, it is adapted as well.
                                if (entry instanceof HistoryEntry) {
                                    hmgr.adaptEntry((HistoryEntry) entry, adapted, oldType);
                                } else {
                                    try {
                                        PropertyHandler.setFieldEntry(te, pd, adapted);
                                        entry = te.getValueIfExist(pd);
                                        if (entry instanceof HistoryEntry) {
                                            hmgr.adaptEntry((HistoryEntry) entry, adapted, oldType);
                                        }
                                    }
                                    catch (InvalidArgumentException e) {
                                        Logger.logInternalError(this,
                                                "Problem during saving of MM: Could not convert property type for " + te
                                                + "." + pd.getName(),
                                                e);
                                    } catch (EvaluationException e) {
                                        Logger.logInternalError(this,
                                                "Problem during saving of MM: Could not convert property type for " + te
                                                + "." + pd.getName(),
                                                e);
                                    }

                                }
                                changed = true;
                            }
                        } // foreach typed element

                        // The history manager is told about the type change only after all
                        // elements have been converted.
                        if (hmgr != null) {
                            hmgr.propTypeChanged(pd, oldType);
                        }
                        if (task != null) {
                            task.setMsg(oldTaskName);
                        }

                        // The owner is marked dirty only if at least one element value was
                        // converted.
                        if (changed) {
                            setTypeDirty(pd.getOwner());
                        }

                        // The record stores the new type's index as given by BaseTypeFactory.
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.propTypeChanged, pd, BaseTypeFactory
                                .getTypeIndex(pd.getType())));

                        break;
                    case fixedValuesChanged:
                        facade.update();
                        // The fixed values go into the record as one comma-joined string, or as an
                        // empty string when there is no list.
                        List<String> values = pd.getValuesList();
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.propFixedValuesChanged, pd,
                                new String[] { values != null ? StringUtil.join(values, ",") : "" }));
                        break;
                    case defaultFormatChanged:
                        facade.update();
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.propDefltFormatChanged, pd));
                        break;
                    case displayChanged:
                        facade.update();
                        break;
                    case copyChanged:
                        facade.update();
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.propCopyChanged, pd));
                        break;
                    case uniqueChanged:
                        facade.update();
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.propUniqueChanged, pd, pd.unique));
                        break;
                    case historyChanged:
                        facade.update();
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.propHistoryChanged, pd));
                        break;                        
                    case defltValueChanged:
                        facade.update();
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.propDefltValueChanged, pd, new String[] { pd.dfltValue }));
                        break;
                    case created:
                        // set dirty flag
                        setTypeDirty(pd.getOwner());
                        // A created controlled-path property gets its type from the
                        // controlled-path manager before the facade's settings are written.
                        if (facade instanceof CPathFacade) {
                            pd.setType(cmgr.getCPathType(pd));
                        }
                        facade.update();
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.propCreated, pd, new String[] { pd.getPropName() }));
                        break;
                    case deleted:

                        // The definition is removed from its owner before the values in the
                        // owner's elements are cleared and the deletion is notified.
                        pd.getOwner().propDefs.remove(pd);
                        for (TypedElement te : getElements(pd.getOwner())) {
                            try {
                                PropertyHandler.clearPropertyList(te, pd);
                            } catch (InvalidArgumentException e) {
                                Logger.logInternalError(this,
                                        "Problem during saving of MM: Didn't clear property list of deleted property for "
                                                + te + "." + pd.getName(),
                                        e);
                            } catch (EvaluationException e) {
                            }
                        }
                        notifyPropertyDeleted(pd);
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.propDeleted, pd));
                        break;
                    case descriptionChanged:
                        facade.update();
                        break;
                    case responsibleChanged:
                        facade.update();
                        break;
                    case moved:
                        // The new position is the facade's index in its type's property list plus
                        // the number of definitions before the first base-typed one. Example: with
                        // propDefs [rel1, rel2, name, age], where name and age are base-typed,
                        // offset is 2, so a facade at index 1 moves to index 3.
                        int offset = 0;
                        for (PropertyDefinition pd1 : pd.getOwner().propDefs) {
                            if (pd1.getType().isBaseType()) {
                                break;
                            }
                            offset++;
                        }
                        int index = facade.type.props.indexOf(facade) + offset;
                        facade.type.td.movePropDef(pd, index);
                        break;
                    case controlledPathChanged:
                        facade.update();
                        records.add(new MMHistoryDataRecord(MMChangeEventKey.propCPathChanged, pd, new String[] {
                            facade.pd.getValues()
                                }));
                    }
                }
            }

            // Relations are applied last, after the properties they may depend on.
            Iterator<RelationFacade> relIt = relationList.keyList().iterator();
            while (relIt.hasNext()) {
                RelationFacade facade = relIt.next();
                ListSortedMap<RelationChangeEvent, Transaction> map =relationList.get(facade);
                List<RelationChangeEvent> keys = new ArrayList<RelationChangeEvent>(map.keyList());
                Collections.sort(keys);
                keyLoop:
                for (RelationChangeEvent key : keys) {
                    Transaction event = map.get(key);
                    if (event == null) {
                        continue;
                    }
                    TypeFacade owner = facade.end1;
                    TypeFacade other1 = facade.end2;

                    // The reverse flag selects the end a cardinality change applies to. Events
                    // that are not relation transactions count as end1.
                    boolean reverse = event instanceof IRelationTransaction ? ((IRelationTransaction) event).getReverse() : false;

                    switch (key) {
                    case created:
                        // set dirty flags

                        facade.createNewRelations();
                        // A new relation can add properties on both ends, so both owning types are
                        // marked dirty.
                        setTypeDirty(facade.end1.td);
                        setTypeDirty(facade.end2.td);

                        records.add(new MMHistoryDataRecord(MMChangeEventKey.relCreated, facade.getPd1(), facade
                                .getPd2()));
                        break;
                    case deleted:
                        // For a composite relation, each member that is not new is deleted. The
                        // record then uses the composite's own two definitions.
                        if (facade instanceof RelationCompositeFacade) {
                            for (RelationFacade member : ((RelationCompositeFacade) facade).members
                                    .getElementsWithoutNew()) {
                                deleteRelation(member);
                            }
                        } else {
                            deleteRelation(facade);
                        }

                        records.add(new MMHistoryDataRecord(MMChangeEventKey.relDeleted, facade.getPd1(), facade
                                .getPd2()));
                        break;
                    case cardinalityChanged:

                        // check cardinality
                        for (int i = 0; i < 2; i++) {
                            PropertyDefinition first = facade.getPd1();
                            PropertyDefinition second = facade.getPd2();
                            String name = facade.name1Prop.get();
                            owner = facade.end1;
                            other1 = facade.end2;

                            int index = 0;
                            // With reverse set, end2 is the owner, pd2 is the changed side, the
                            // second name is used and cardinality index 1 is read. Otherwise end1,
                            // pd1, the first name and index 0 are used.
                            if (reverse) { // change end1 and end2
                                owner = facade.end2;
                                other1 = facade.end1;
                                first = facade.getPd2();
                                second = facade.getPd1();
                                name = facade.name2Prop.get();
                                index = 1;
                            }

                            // 0 - none, 1 - one, 2 - many
                            int state = facade.cardinality[index];
                            switch (state) {
                            case RelationFacade.TO_NONE:
                                // change to none
                                if (first == null) {
                                    map.remove(key);
                                    continue keyLoop;
                                }

                                // The property is removed and notified, the opposite side loses
                                // its reverse link and primary flag, its values are cleared on
                                // this side in every element, and the facade forgets it.
                                first.getOwner().propDefs.remove(first);
                                notifyPropertyDeleted(first);
                                if (first.reverse != null) {
                                    first.reverse.reverse = null;
                                    first.reverse.primary = false;
                                }

                                for (TypedElement te : getElements(first.getOwner())) {
                                    try {
                                        PropertyHandler.clearOneSideRelation(te, first);
                                    } catch (InvalidArgumentException e) {
                                        Logger.logInternalError(this,
                                                "Problem during saving of MM: Could not clear relation value for " + te
                                                + "." + first.getName(),
                                                e);
                                    } catch (EvaluationException e) {
                                    }
                                }
                                facade.setProperty(reverse, null);
                                break;
                            case RelationFacade.TO_ONE:
                                // change to one
                                if (first != null) {
                                    // When both sides are to-one and neither is primary, this side
                                    // becomes the primary one.
                                    if (second != null && !second.isToMany() && !second.primary && !first.primary) {
                                        first.primary = true; // make this side primary
                                        setTypeDirty(first.getOwner());
                                    }
                                    // A side that is already to-one has nothing to convert, so the
                                    // kind is dropped and the next kind is processed.
                                    if (!first.isToMany()) {
                                        map.remove(key);
                                        continue keyLoop;
                                    }
                                    first.setToMany(false);
                                    setTypeDirty(first.getOwner());

                                    // Each element's list is reduced to its first entry that
                                    // yields an element. Later entries are unrelated through the
                                    // opposite property when it exists, using the same isFirst
                                    // rule as the parent conversion.
                                    for (TypedElement te : getElements(first.getOwner())) {
                                        IFieldEntry obj = te.getValueIfExist(first);
                                        if (obj instanceof PropertyList) {

                                            PropertyList list = (PropertyList) obj;
                                            TypedElement related;
                                            boolean isFirst = true;
                                            for (IListEntry entry : list.list) {
                                                if (entry == null) {
                                                    break; // no further relations can
                                                    // exist
                                                }
                                                if (entry instanceof IEntryWrapper) {
                                                    entry = (IListEntry) ((IEntryWrapper) entry).getEntry();
                                                }
                                                related = entry != null ? (TypedElement) entry.getValue() : null;
                                                if (isFirst) {
                                                    te.setPropertyInternal(first, related);
                                                } else if (second != null) {
                                                    try {
                                                        PropertyHandler.unrelate(related, second, te);
                                                    }
                                                    catch (EvaluationException e) {
                                                        Logger
                                                        .logInternalError(this,
                                                                "Problem during saving of MM: Could not unrelate",
                                                                e);
                                                    }
                                                }
                                                isFirst &= related == null;
                                            }
                                        }
                                    }

                                } else {
                                    // create new simple directed attribute property
                                    first = createDirectedRelation(owner, other1, name);
                                    facade.setProperty(reverse, first);
                                    setTypeDirty(first.getOwner());

                                    // if other-side is to-one, this side will be
                                    // primary
                                    if (second != null) {
                                        // The new property and the existing opposite one are
                                        // linked as each other's reverse before existing links are
                                        // taken over.
                                        first.reverse = second;
                                        second.reverse = first;
                                        if (!second.isToMany() && !second.primary) {
                                            first.primary = true;
                                        }

                                        // eaten holds the primary keys of elements that already
                                        // got a value, so each element keeps only the first
                                        // related element found. Example: A1 and A2 both link to
                                        // T1 through second. T1's new property is set to A1, and
                                        // the A2–T1 link is then unrelated.
                                        Set<Integer> eaten = new HashSet<Integer>();

                                        for (TypedElement related : getElements(second.getOwner())) {
                                            try {

                                                for (TypedElement te : PropertyHandler.getRelatedAsList(related, second)) {
                                                    if (eaten.contains(te.pk)) {
                                                        // remove this relation
                                                        PropertyHandler.unrelate(related, second, te);
                                                        setTypeDirty(second.getOwner());
                                                    } else {
                                                        // add related as value for
                                                        // new
                                                        // primary relation
                                                        PropertyHandler.setFieldEntry(te, first, related);
                                                        eaten.add(te.pk);
                                                    }
                                                }
                                            } catch (InvalidArgumentException e) {
                                                Logger.logInternalError(this,
                                                        "Problem during saving of MM: Could not set relation value", e);
                                            } catch (EvaluationException e) {
                                                Logger.logInternalError(this,
                                                        "Problem during saving of MM: Could not set relation value", e);
                                            }

                                        }
                                    }

                                }
                                // && binds tighter than ||, so this reads (reverse &&
                                // cardinality[0] == TO_NONE) || (!reverse && cardinality[1] == TO_NONE). It is
                                // true when the opposite end is none, so the new property is the
                                // only side and takes over the relation's description and
                                // responsible person.
                                boolean reverseIsNone = reverse && facade.cardinality[0] == RelationFacade.TO_NONE || !reverse
                                        && facade.cardinality[1] == RelationFacade.TO_NONE;
                                if (facade.desc != null && reverseIsNone) {
                                    first.info = facade.desc;
                                }
                                if (facade.resp != null && reverseIsNone) {
                                    first.responsible = facade.resp;
                                }
                                break;
                            case RelationFacade.TO_MANY:
                                // change to many
                                if (first != null) {
                                    // A side that is already to-many has nothing to convert, so
                                    // the kind is dropped and the next kind is processed.
                                    if (first.isToMany()) {
                                        map.remove(key);
                                        continue keyLoop;
                                    }
                                    first.setToMany(true);

                                    // Each element's single value becomes a new list holding that
                                    // element, or an empty list when unset. Elements that already
                                    // hold a list are left as they are.
                                    for (TypedElement te : getElements(first.getOwner())) {
                                        IFieldEntry obj = te.getValueIfExist(first);
                                        if (obj instanceof IEntryWrapper) {
                                            obj = ((IEntryWrapper) obj).getEntry();
                                        }

                                        if (!(obj instanceof PropertyList)) {
                                            TypedElement related = obj instanceof TypedElement ? (TypedElement) obj
                                                    .getValue() : null;
                                                    PropertyList list = te.newPropertyList(first);
                                                    setTypeDirty(first.getOwner());
                                                    if (related != null) {
                                                        list.list.add(related);
                                                    }
                                        }

                                    }
                                } else {
                                    // create new simple directed attribute property
                                    first = createDirectedRelation(owner, other1, name);
                                    // The new property is made to-many before it is registered on
                                    // the facade.
                                    first.setToMany(true);
                                    facade.setProperty(reverse, first);

                                    // take over the existing relations of the other side
                                    if (second != null) {
                                        first.reverse = second;
                                        second.reverse = first;

                                        // Existing links are copied from the opposite side. For
                                        // every element of this owner and every element of the
                                        // opposite owner, the opposite element is added to this
                                        // element's list when that opposite element lists this
                                        // one. The number of lookups is the product of the two
                                        // element counts.
                                        TypedElement[] relateds = getElements(second.getOwner());
                                        for (TypedElement te : getElements(first.getOwner())) {
                                            for (TypedElement related : relateds) {
                                                try {
                                                    List<TypedElement> list = PropertyHandler.getRelatedAsList(
                                                            related, second);
                                                    if (!list.contains(te)) {
                                                        continue;
                                                    }
                                                    IFieldEntry entry = te.getValueIfExist(first);
                                                    if (entry instanceof IEntryWrapper) {
                                                        entry = ((IEntryWrapper) entry).getEntry();
                                                    }
                                                    if (entry == null) {
                                                        te.newPropertyList(first).list.add(related);
                                                    } else {
                                                        ((PropertyList) entry).list.add(related);
                                                    }

                                                    setTypeDirty(first.getOwner());

                                                } catch (InvalidArgumentException e) {
                                                    Logger.logInternalError(this,
                                                            "Problem during saving of MM: Could not set relation value for "
                                                                    + te + "." + first.getName(),
                                                            e);
                                                }
                                            }
                                        }
                                    }

                                }
                                // After going to many, neither side is primary.
                                first.primary = false;
                                if (second != null) {
                                    second.primary = false;
                                }
                                // The same test as for to-one: description and responsible person
                                // go to this property only when the opposite end has none.
                                reverseIsNone = reverse && facade.cardinality[0] == RelationFacade.TO_NONE || !reverse
                                        && facade.cardinality[1] == RelationFacade.TO_NONE;
                                if (facade.desc != null && reverseIsNone) {
                                    first.info = facade.desc;
                                }
                                if (facade.resp != null && reverseIsNone) {
                                    first.responsible = facade.resp;
                                }
                                break;
                            }
                            // One record for each processed side, holding the property and the new
                            // state. For none, that is the property just removed.
                            records.add(new MMHistoryDataRecord(MMChangeEventKey.relStateChanged, first, state));
                            // Only transactions marked for both sides get a second pass, for the
                            // other end.
                            if (((IRelationTransaction) event).doBothSides()) {
                                reverse = !reverse;
                            } else {
                                break;
                            }
                        } // for
                    } // switch

                } // for

                // Relations whose kinds were all dropped during the cardinality step are removed
                // from relationList.
                if (map.isEmpty()) {
                    relIt.remove();
                    relationList.remove(facade);
                }
            }

            if (hmgr != null) {
                hmgr.rehookEventUpdateListeners();
            }

            // The meta-model manager is flagged as changed after any applied batch.
            mmm.dirtyRegistered = true;
            vmgr.globalContext.validationCtx.updatePaths();
            updateControlledPathRules();
        } else if (task != null) {
            task.setMsg(oldTaskName);
        }
        
        // The undo list is cleared whether or not anything was applied, so every recorded event is
        // consumed by this call.
        controller.clearUndoList();
        
        return records;
    }

    /**
     * Follows the key of nested I18NMessage objects until something that is not an I18NMessage
     * remains. Callers cast that innermost key to a change-kind enum. Example: a message whose key
     * is a message whose key is TypeChangeEvent.moved yields moved.
     */
    private II18nMsg getMsgKey(IChangeOperation tr) {
        II18nMsg msg = tr.getMsg();
        while (msg instanceof I18NMessage) {
            msg = ((I18NMessage) msg).key;
        }
        return msg;
    }


    /**
     * Builds a property on the owner's definition, named name and typed with the other end's
     * definition, and positions it before the first base-typed property. Reverse links,
     * cardinality and the primary flag are left to the caller.
     */
    private PropertyDefinition createDirectedRelation(TypeFacade owner, TypeFacade other, String name) {

        PropertyDefinition pd = new PropertyDefinition(owner.td, name, other.td);
        moveBeforeFirstBaseProp(pd);

        return pd;
    }

    /**
     * Moves specified PropertyDefinition to a location before the first property
     * whose type is a base type.
     * 
     * @param spd property definition which is to be moved to a specific location.
     */
    public static void moveBeforeFirstBaseProp(PropertyDefinition spd) {
        // The index of the first base-typed property is found and spd is moved there. If the owner
        // has no base-typed property, spd stays where it is. Example: in [rel, title, spd] with
        // title base-typed, spd moves to index 1, giving [rel, spd, title].
        List<PropertyDefinition> pds = spd.getOwner().propDefs;
        for (int i = 0; i < pds.size(); i++) {
            PropertyDefinition pd = pds.get(i);
            if (pd.getType().isBaseType()) {
                spd.getOwner().movePropDef(spd, i);
                break;
            }
        }
    }

    /**
     * Removes both property definitions of a relation, each from its own owner. Values are cleared
     * in all of that owner's elements first, then the definition is removed and its deletion is
     * notified. A side with no definition is skipped.
     */
    private void deleteRelation(RelationFacade facade) {
        PropertyDefinition pd = facade.getPd1();
        if (pd != null) {
            TypeDefinition owner = pd.getOwner();
            for (TypedElement te : getElements(owner)) {
                try {
                    PropertyHandler.clearPropertyList(te, pd);
                } catch (InvalidArgumentException e) {
                    Logger.logInternalError(this,
                            "Problem during saving of MM: Didn't clear property list of deleted relation for " + te
                            + "." + pd.getName(),
                            e);
                } catch (EvaluationException e) {
                }
            }
            owner.propDefs.remove(pd);
            notifyPropertyDeleted(pd);
        }

        pd = facade.getPd2();
        if (pd != null) {
            TypeDefinition owner = pd.getOwner();
            for (TypedElement te : getElements(owner)) {
                try {
                    PropertyHandler.clearPropertyList(te, pd);
                } catch (InvalidArgumentException e) {
                    Logger.logInternalError(this,
                            "Problem during saving of MM: Didn't clear property list of deleted relation for " + te
                            + "." + pd.getName(),
                            e);
                } catch (EvaluationException e) {
                }
            }
            owner.propDefs.remove(pd);
            notifyPropertyDeleted(pd);
        }

    }

    /**
     * Without a kernel manager there are no elements, so every conversion loop that calls this
     * does nothing.
     */
    private TypedElement[] getElements(TypeDefinition td) {
        if (kmgr != null) {
            return kmgr.getTypeManager(td).getElements();
        } else {
            return new TypedElement[0];
        }
    }


    /**
     * Base types are never marked dirty, and nothing is marked without a kernel manager.
     */
    private void setTypeDirty(TypeDefinition td) {
        if (kmgr != null && !td.isBaseType()) {
            kmgr.getTypeManager(td).markDirty();
        }
    }

    /**
     * Flags the type's manager for deletion and informs the history manager. It then notifies the
     * deletion of each of the type's properties, which marks their owners and target types dirty.
     */
    private void setTypeToBeDeleted(TypeDefinition td) {
        if (kmgr != null) {
            kmgr.getTypeManager(td).toBeDeleted = true;
        }
        if (hmgr != null) {
            hmgr.typeDeleted(td);
        }
        for (PropertyDefinition pd : td.propDefs) {
            notifyPropertyDeleted(pd);
        }
    }

    /**
     * Marks both the owning type and the target type dirty, with base types skipped by
     * setTypeDirty, and then informs the history manager when there is one.
     */
    private void notifyPropertyDeleted(PropertyDefinition pd) {
        setTypeDirty(pd.getOwner());
        setTypeDirty(pd.getType());
        if (hmgr != null) {
            hmgr.propertyDeleted(pd);
        }
    }

    /**
     * Rule activation is delegated to the controller and runs before any definition is changed.
     */
    private void activateControlledPathRules() {
        controller.activateAllRules();
    }
    
    /**
     * Path updates are delegated to the controller and run after all changes have been applied.
     */
    private void updateControlledPathRules() {
        controller.updatePaths();
    }
    

}
