package de.evbenia.model.history.entities;

import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.history.entities.events.AbstractHistoryEvent;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.ArrayList;
import java.util.List;

/** A HistoryEntry stands in place of a property value (or of a list entry) of a
 * {@link TypedElement} while this value has uncommitted changes.
 * <p>
 * It keeps the original value, the current value and the events that changed it.
 * A hidden entry stands for a removed value: it is kept at its position, but counts as not present.
 */
public class HistoryEntry implements IEntryWrapper {
	/** The element owning the property. */
	public final TypedElement te;

	/** The changed property. */
	public final PropertyDefinition pd;

	/** The value before the first change; null for entries added to a list. */
	public IFieldEntry orig;

	/** The value after the latest change. */
	public IFieldEntry current;

	/** Whether the entry stands for a removed value. */
	public boolean hidden;

	/** Whether the entry was hidden by a change record of another user. */
	public boolean hiddenByUpdater;

	/** The events of this entry, in the order of their registration. */
	public final List<AbstractHistoryEvent> events = new ArrayList<>();

	/** Create an entry whose current value is the original one.
	 * @param te the element owning the property
	 * @param pd the property
	 * @param orig the original value, may be null
	 */
	public HistoryEntry(TypedElement te, PropertyDefinition pd, IFieldEntry orig) {
		this.te = te;
		this.pd = pd;
		this.orig = orig;
		this.current = orig;
	}

	/** Registers an event of this entry.
	 * @param event the event
	 */
	public void addEvent(AbstractHistoryEvent event) {
		this.events.add(event);
	}

	/** Removes an event of this entry.
	 * @param event the event
	 */
	public void removeEvent(AbstractHistoryEvent event) {
		this.events.remove(event);
	}

	/** @return whether no event refers to this entry any more */
	public boolean isClean() {
		return this.events.isEmpty();
	}

	/** @return the element and property name, e.g. "Order(42).status" */
	public String getEntryString() {
		return this.te.getStringRepresentation() + '.' + this.pd.getName();
	}

	/** The current entry, unwrapped; null if hidden or if the current element is deleted.
	 */
	@Override
	public IFieldEntry getEntry() {
		if (this.hidden) {
			return null;
		}
		if (this.current instanceof IEntryWrapper) {
			return ((IEntryWrapper) this.current).getEntry();
		}
		return this.current;
	}

	@Override
	public Object getValue() {
		IFieldEntry entry = getEntry();
		return entry != null ? entry.getValue() : null;
	}

	@Override
	public int getCheckSum() {
		IFieldEntry entry = getEntry();
		return entry != null ? entry.getCheckSum() : 0;
	}

	@Override
	public String toString() {
		return "History[" + getEntryString() + ": " + this.orig + " -> " + this.current + (this.hidden ? ", hidden" : "") + ']';
	}
}
