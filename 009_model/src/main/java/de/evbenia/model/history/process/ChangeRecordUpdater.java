package de.evbenia.model.history.process;

import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.QueueingTrigger;
import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.history.entities.ChangeRecordChanges;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.startup.persistence.changeRecords.ApplyChangeRecordException;

import java.util.List;

/**
 * Applies the model changes of change records written by other users to the model.
 * <p>
 * Values under local, uncommitted changes keep the local value: the loaded value becomes the
 * original of the local history entry. The touched types, properties and relations are
 * announced once all records of a pass are applied.
 */
public class ChangeRecordUpdater {

	/** Notified with the {@link ChangeRecordChanges} of a pass of loaded change records. */
	public static final EventType CHANGE_RECORD_LOADED = new EventType();

	/** Queues the {@link ChangeRecordChanges} of a pass of loaded change records. */
	public static final QueueingTrigger<ChangeRecordChanges> crLoaded = new QueueingTrigger<>();

	private final ModelKernelManager mgr;

	private ChangeRecordChanges changes = new ChangeRecordChanges();

	public ChangeRecordUpdater(ModelKernelManager mgr) {
		this.mgr = mgr;
	}

	/**
	 * Applies one change: 11 create, 12 delete, 13 set, 14 insert, 15 cut.
	 *
	 * @param item the change
	 * @throws ApplyChangeRecordException if the type, element or property is not found
	 */
	public void applyChangeItem(ModelChangeItem item) throws ApplyChangeRecordException {
		TypeManager tm = mgr.getTypeManager(item.tdNo);
		if (tm == null) {
			throw new ApplyChangeRecordException("Didn't find: " + item.getBaseElementString());
		}
		TypeDefinition td = tm.getType();

		switch (item.changeType) {
		case 11:
			tm.updateElement(item.teNo);
			tm.markDirtyFromCR();
			changes.types.add(td);
			return;
		case 12:
			// deleting without trigger, so no local history event is recorded
			if (tm.deleteElement(item.teNo) != null) {
				tm.markDirtyFromCR();
				mgr.markRelatedTypesDirty(td, true);
				changes.types.add(td);
			}
			return;
		default:
		}

		TypedElement te = tm.getElement(item.teNo);
		PropertyDefinition pd = item.getProperty();
		if (pd == null) {
			throw new ApplyChangeRecordException("Didn't find: " + item.getPropertyString());
		}
		// a change of an element deleted meanwhile is dropped
		if (te == null) {
			return;
		}

		IFieldEntry value = item.entry;
		if (!pd.getType().isBaseType()) {
			value = null;
			if (item.relNo >= 0) {
				TypeManager rtm = mgr.getTypeManager(pd.getType());
				value = rtm != null ? rtm.getElement(item.relNo) : null;
				if (value == null) {
					throw new ApplyChangeRecordException("Didn't find: " + pd.getType().getName() + "(" + item.relNo + ")");
				}
			}
		}

		switch (item.changeType) {
		case 13:
			setValue(te, pd, value);
			break;
		case 14:
			if (pd.isToMany()) {
				insert(te, pd, (TypedElement) value, item);
			} else {
				setValue(te, pd, value);
			}
			changes.rels.add(new Object[] { pd, value });
			break;
		case 15:
			if (pd.isToMany()) {
				cut(te, pd, value);
			} else {
				IFieldEntry old = te.getValueIfExist(pd);
				IFieldEntry current = old instanceof HistoryEntry ? ((HistoryEntry) old).orig : old;
				if (unwrap(current) == value) {
					setValue(te, pd, null);
				}
			}
			changes.rels.add(new Object[] { pd, value });
			break;
		default:
			throw new ApplyChangeRecordException("wrong change record type: " + item.changeType);
		}
		tm.markDirtyFromCR();
		changes.props.add(pd);
	}

	/**
	 * Announces the changes of all records applied since the last call.
	 */
	public void finalizeChangeRecordReading() {
		ChangeRecordChanges done = changes;
		changes = new ChangeRecordChanges();
		if (!done.isEmpty()) {
			crLoaded.queue(done);
			Notifier.notify(CHANGE_RECORD_LOADED, done);
		}
	}

	/**
	 * Sets a to-one value; under a local change it becomes the original of the change.
	 */
	private static void setValue(TypedElement te, PropertyDefinition pd, IFieldEntry value) {
		IFieldEntry old = te.getValueIfExist(pd);
		if (old instanceof HistoryEntry) {
			((HistoryEntry) old).orig = value;
		} else {
			te.setProperty(pd, value);
		}
	}

	/**
	 * Inserts a related element before or after its reference, or appends it.
	 */
	private void insert(TypedElement te, PropertyDefinition pd, TypedElement rel, ModelChangeItem item) {
		List<IListEntry> list = ((PropertyList) te.getProperty(pd)).list;
		if (indexOf(list, rel) >= 0) {
			return;
		}
		int pos = -1;
		if (item.refNo >= 0) {
			TypeManager rtm = mgr.getTypeManager(pd.getType());
			TypedElement ref = rtm != null ? rtm.getElement(item.refNo) : null;
			pos = ref != null ? indexOf(list, ref) : -1;
		}
		if (pos < 0) {
			list.add(rel);
		} else {
			list.add(item.after ? pos + 1 : pos, rel);
		}
	}

	/**
	 * Removes a related element from a list; a local entry holding it is hidden.
	 */
	private static void cut(TypedElement te, PropertyDefinition pd, IFieldEntry rel) {
		List<IListEntry> list = ((PropertyList) te.getProperty(pd)).list;
		int pos = indexOf(list, rel);
		if (pos < 0) {
			return;
		}
		IListEntry entry = list.get(pos);
		if (entry instanceof HistoryEntry) {
			((HistoryEntry) entry).hidden = true;
			((HistoryEntry) entry).hiddenByUpdater = true;
		} else {
			list.remove(pos);
		}
	}

	/**
	 * @return the position of the entry holding the element, also inside a history entry; -1 if none
	 */
	private static int indexOf(List<IListEntry> list, IFieldEntry element) {
		for (int i = 0; i < list.size(); i++) {
			IListEntry entry = list.get(i);
			IFieldEntry current = entry instanceof HistoryEntry ? ((HistoryEntry) entry).current : entry;
			if (unwrap(current) == element && !(entry instanceof HistoryEntry && ((HistoryEntry) entry).hidden)) {
				return i;
			}
		}
		return -1;
	}

	private static IFieldEntry unwrap(IFieldEntry entry) {
		return entry instanceof IEntryWrapper ? ((IEntryWrapper) entry).getEntry() : entry;
	}
}
