package de.evbenia.model.history.process;

import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.history.entities.events.AbstractHistoryEvent;
import de.evbenia.model.history.entities.events.CreationEvent;
import de.evbenia.model.history.entities.events.DeletionEvent;
import de.evbenia.model.history.entities.events.PropertyEvent;
import de.evbenia.model.history.entities.events.RelationEvent;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Evaluates the events of the undo list to the net changes of the model: created and deleted
 * elements, set properties, inserted and cut relations. The change types of the resulting
 * {@link ModelChangeItem}s are 11 create, 12 delete, 13 set, 14 insert and 15 cut.
 */
public class ChangeRecordEvaluator {

	private final ModelHistoryManager hMgr;

	public ChangeRecordEvaluator(ModelHistoryManager hMgr) {
		this.hMgr = hMgr;
	}

	/**
	 * Collects the net changes. An element created and deleted again gives nothing; a value set
	 * back to its original gives nothing.
	 *
	 * @return the changes in the order creations, property changes, deletions
	 */
	public List<ModelChangeItem> findChanges() {
		List<ModelChangeItem> result = new ArrayList<>();

		Set<TypedElement> created = new LinkedHashSet<>();
		for (AbstractHistoryEvent ev : hMgr.getAllEvents(CreationEvent.class)) {
			TypedElement te = ((CreationEvent) ev).te;
			if (te != null) {
				created.add(te);
			}
		}
		Set<TypedElement> deleted = new LinkedHashSet<>();
		for (AbstractHistoryEvent ev : hMgr.getAllEvents(DeletionEvent.class)) {
			TypedElement te = ((DeletionEvent) ev).te;
			if (te != null && te.isDeleted() && !created.contains(te)) {
				deleted.add(te);
			}
		}
		for (TypedElement te : created) {
			if (!te.isDeleted()) {
				result.add(createItem(te, 11));
			}
		}

		// the history entries in the order of their events
		Set<HistoryEntry> entries = new LinkedHashSet<>();
		List<AbstractHistoryEvent> events = new ArrayList<>(hMgr.getAllEvents(PropertyEvent.class));
		events.addAll(hMgr.getAllEvents(RelationEvent.class));
		for (AbstractHistoryEvent ev : events) {
			if (ev.history != null && !ev.history.te.isDeleted()) {
				entries.add(ev.history);
			}
		}
		for (HistoryEntry entry : entries) {
			ModelChangeItem item = evaluateEntry(entry);
			if (item != null) {
				result.add(item);
			}
		}

		for (TypedElement te : deleted) {
			result.add(createItem(te, 12));
		}
		return result;
	}

	/**
	 * Evaluates one history entry to its net change.
	 *
	 * @param entry the history entry
	 * @return the change or null, if nothing changed
	 */
	private static ModelChangeItem evaluateEntry(HistoryEntry entry) {
		PropertyDefinition pd = entry.pd;
		ModelChangeItem item;
		if (pd.getType().isBaseType()) {
			IFieldEntry value = entry.hidden ? null : entry.current;
			if (sameValue(pd, entry.orig, value)) {
				return null;
			}
			item = createItem(entry.te, 13);
			item.entry = value;
			if (value instanceof ControlledPath) {
				item.cPath = (ControlledPath) value;
			}
		} else if (!pd.isToMany()) {
			if (entry.hidden) {
				// a cut of a value that was not there before changes nothing
				if (entry.orig == null) {
					return null;
				}
				item = createItem(entry.te, 15);
				item.entry = unwrap(entry.orig);
			} else {
				if (unwrap(entry.orig) == unwrap(entry.current)) {
					return null;
				}
				item = createItem(entry.te, 14);
				item.entry = unwrap(entry.current);
			}
		} else {
			if (entry.hidden == (entry.orig == null)) {
				// added and removed again, or kept
				return null;
			}
			if (entry.hidden) {
				item = createItem(entry.te, 15);
				item.entry = unwrap(entry.current);
			} else {
				item = createItem(entry.te, 14);
				item.entry = unwrap(entry.current);
				setReference(item, entry);
			}
		}
		item.pdNo = pd.id;
		if (item.entry instanceof TypedElement) {
			item.relNo = ((TypedElement) item.entry).pk;
		}
		if (item.ref != null) {
			item.refNo = item.ref.pk;
		}
		item.history = entry;
		return item;
	}

	/**
	 * An inserted list entry refers to its visible predecessor (after) or else to its visible
	 * successor (before).
	 */
	private static void setReference(ModelChangeItem item, HistoryEntry entry) {
		IFieldEntry prop = entry.te.getValueIfExist(entry.pd);
		if (!(prop instanceof PropertyList)) {
			return;
		}
		List<IListEntry> list = ((PropertyList) prop).list;
		int pos = indexOf(list, entry);
		for (int i = pos - 1; i >= 0; i--) {
			IFieldEntry ref = visible(list.get(i));
			if (ref instanceof TypedElement) {
				item.ref = (TypedElement) ref;
				item.after = true;
				return;
			}
		}
		for (int i = pos + 1; i < list.size() && pos >= 0; i++) {
			IFieldEntry ref = visible(list.get(i));
			if (ref instanceof TypedElement) {
				item.ref = (TypedElement) ref;
				item.after = false;
				return;
			}
		}
	}

	private static IFieldEntry visible(IListEntry entry) {
		if (entry instanceof HistoryEntry) {
			return ((HistoryEntry) entry).getEntry();
		}
		return unwrap(entry);
	}

	private static IFieldEntry unwrap(IFieldEntry entry) {
		return entry instanceof IEntryWrapper ? ((IEntryWrapper) entry).getEntry() : entry;
	}

	private static boolean sameValue(PropertyDefinition pd, IFieldEntry a, IFieldEntry b) {
		if (a == null || pd.getType().isDefaultValue(a)) {
			return b == null || pd.getType().isDefaultValue(b);
		}
		return Objects.equals(a, b);
	}

	private static int indexOf(List<IListEntry> list, Object entry) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == entry) {
				return i;
			}
		}
		return -1;
	}

	private static ModelChangeItem createItem(TypedElement te, int changeType) {
		ModelChangeItem item = new ModelChangeItem(te);
		item.init();
		item.changeType = changeType;
		return item;
	}

	/**
	 * Makes the given changes final: each history entry is replaced by its current value, a
	 * hidden one is removed. The entries and their events are separated.
	 *
	 * @param changes the committed changes
	 */
	public static void commitChanges(List<ModelChangeItem> changes) {
		if (changes == null) {
			return;
		}
		for (ModelChangeItem item : changes) {
			HistoryEntry entry = item.history;
			if (entry == null) {
				continue;
			}
			// the events are discarded with the undo and redo lists; they no longer refer to the entry
			for (AbstractHistoryEvent ev : entry.events) {
				ev.history = null;
			}
			entry.events.clear();
			IFieldEntry prop = entry.te.getValueIfExist(entry.pd);
			if (prop instanceof PropertyList) {
				List<IListEntry> list = ((PropertyList) prop).list;
				int pos = indexOf(list, entry);
				if (pos >= 0) {
					if (entry.hidden || entry.current == null) {
						list.remove(pos);
					} else {
						list.set(pos, (IListEntry) entry.current);
					}
				}
			} else if (prop == entry) {
				entry.te.setPropertyInternal(entry.pd, entry.hidden ? null : entry.current);
			}
		}
	}
}
