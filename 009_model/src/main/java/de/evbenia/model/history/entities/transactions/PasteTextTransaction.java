/*
 * Undo entry for pasting text as elements: undo erases the pasted elements and redo undeletes
 * them. Their creation, relation and property changes are exposed as history events. Creation
 * events are built on demand from the element list, relation events are recorded by
 * setToManyRelation, and property events are produced by transactionCommitted on a separate
 * thread. The events list is also the monitor for that thread: getEvents waits on it while
 * settingEvents is set, so callers see the property events only after the thread has finished.
 */
package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.history.entities.events.AbstractHistoryEvent;
import de.evbenia.model.history.entities.events.CreationEvent;
import de.evbenia.model.history.entities.events.PropertyEvent;
import de.evbenia.model.history.entities.events.RelationEvent;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A transaction for pasting text as elements.
 * <p>
 * The pasted elements are erased on undo and restored on redo.
 */
public class PasteTextTransaction extends AbstractModelTransaction {

    /**
     * The pasted elements; with null or an empty list there is no paste type and no creation
     * events.
     */
    private List<TypedElement> elements;
    /**
     * The property definitions of the newly added elements, whose values are recorded as events
     * after the transaction was committed.
     */
    public Set<PropertyDefinition> pds = new HashSet<>();
    /**
     * The history events of this paste; property events are added in a separate thread.
     */
    private List<AbstractHistoryEvent> events = new ArrayList<>();

    /**
     * Set after undo and cleared after redo; while set, getEvents returns only what the nested
     * operations yield.
     */
    private boolean isUndone;

    /**
     * Set by transactionCommitted before its thread starts, and cleared by that thread under the
     * events lock once all property events are written.
     */
    private boolean settingEvents;

    public void setElements(List<TypedElement> elements) {
        this.elements = elements;
    }

    public TypeDefinition getType() {
        return elements != null && !elements.isEmpty() ? elements.get(0).getType() : null;
    }

    @Override
    public List<AbstractHistoryEvent> getEvents(Class<? extends AbstractHistoryEvent> clazz) {
        List<AbstractHistoryEvent> result = super.getEvents(clazz);
        if (!isUndone) {
            // Creation events are not stored; a new one is made per pasted element on every call.
            // With no elements, only the nested events are returned.
            if (clazz == CreationEvent.class) {
                if (elements != null) {
                    for (TypedElement te : elements) {
                        result.add(new CreationEvent(te));
                    }
                    return result;
                }
            } else if (clazz == PropertyEvent.class || clazz == RelationEvent.class) {
                synchronized (events) {
                    // Blocks until the property thread calls notifyAll; an interrupt just ends the
                    // wait, so the result may then lack property events.
                    if (settingEvents) {
                        try {
                            events.wait();
                        } catch (InterruptedException e) {
                            // Does not matter then.
                        }
                    }
                    for (AbstractHistoryEvent e : events) {
                        // Exact class match, unlike the superclass's assignability test, so
                        // subclasses of the requested event type are not returned.
                        if (e.getClass() == clazz) {
                            result.add(e);
                        }
                    }
                }
            }
        }
        return result;
    }

    public void addEvent(AbstractHistoryEvent event) {
        events.add(event);
    }

    @Override
    public void undo() {
        // Elements are erased before the nested operations are undone and undeleted after they are
        // redone, so redo runs in the reverse order of undo.
        if (elements != null) {
            for (TypedElement te : elements) {
                te.erase();
            }
        }
        super.undo();
        isUndone = true;
    }

    @Override
    public void redo() {
        super.redo();
        if (elements != null) {
            for (TypedElement te : elements) {
                te.unDelete();
            }
        }
        isUndone = false;
    }

    /**
     * Appends a history entry pointing at rel to te's to-many list for pd and records a matching
     * relation event; the property must already hold a PropertyList because the value is cast.
     */
    public void setToManyRelation(TypedElement te, PropertyDefinition pd, TypedElement rel) {
        HistoryEntry hEntry = new HistoryEntry(te, pd, null);
        hEntry.current = rel;
        List<IListEntry> plist = ((PropertyList) te.getProperty(pd)).list;
        plist.add(hEntry);
        RelationEvent hEvent = new RelationEvent(24, hEntry);
        hEvent.related = rel;
        addEvent(hEvent);
    }

    /**
     * Records the values of the pasted elements for the to-one properties in {@link #pds}
     * as history entries and property events, in a separate thread.
     */
    public void transactionCommitted() {
        // pds starts as an empty set, so with no definitions the thread still runs and simply
        // clears the flag and wakes waiters.
        if (pds != null) {
            settingEvents = true;
            ExecutionEngine.runInNewThread(1000, () -> {
                synchronized (events) {
                    for (PropertyDefinition pd : pds) {
                        // Only to-one properties are handled here, since to-many relations come
                        // through setToManyRelation. Each existing value becomes a history entry
                        // from the type's default to that value and is stored in place of the
                        // plain value.
                        if (pd != null && !pd.isToMany()) {
                            IFieldEntry deflt = pd.getType().getDefaultValue();
                            if (elements != null) {
                                for (TypedElement te : elements) {
                                    IFieldEntry value = te.getValueIfExist(pd);
                                    if (value != null) {
                                        HistoryEntry he = new HistoryEntry(te, pd, deflt);
                                        he.current = value;
                                        te.setPropertyInternal(pd, he);

                                        PropertyEvent pe = new PropertyEvent(he);
                                        pe.newValue = value;
                                        events.add(pe);
                                    }
                                }
                            }
                        }
                    }
                    // Clearing the flag and notifying inside the same lock wakes any getEvents
                    // caller waiting for these events.
                    settingEvents = false;
                    events.notifyAll();
                }
            });
        }
    }

    @Override
    public II18nMsg getMsg() {
        // A paste that produced no elements and wraps exactly one operation takes that operation's
        // label; e.g. one operation with an empty list gives its message, while two operations
        // give pasteText.
        if (operations.size() == 1 && (elements == null || elements.isEmpty())) {
            return operations.get(0).getMsg();
        } else {
            return I18NKeys.pasteText;
        }
    }

    @Override
    public String toString() {
        return I18NMessages.getMessage(getMsg());
    }

}
