package de.evbenia.model.history.entities.events;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.history.entities.HistoryEntry;

/** TO-MANY or TO-ONE Relation History Entry.
 */
public class RelationEvent extends AbstractHistoryEvent {
	/** The history change type of this event.
	 */
	public final int type;

	/** The related value, used for generating a fitting name. */
	public IFieldEntry related;

	/** true, if for positioning after the target elements, false for before. */
	public boolean after;

	/** The previous value of a cut, restored by undo in the case of a TO-ONE reference.
	 */
	public IFieldEntry oldValue;

	/** Create an event for the given HistoryEntry.
	 * @param type the change type
	 * @param history {@link HistoryEntry}
	 */
	public RelationEvent(int type, HistoryEntry history) {
		super(history);
		this.type = type;
		// Captures current at construction, so a cut event must be created before the entry's
		// current value changes.
		if (type == 26) {
			this.oldValue = history.current;
		}
	}

	@Override
	public void undo() {
		// For to-many, undo and redo toggle visibility the same way: visible becomes hidden, and
		// hidden becomes visible unless hiddenByUpdater is set.
		if (this.history.pd.isToMany()) {
			if (this.history.hidden) {
				if (!this.history.hiddenByUpdater) {
					this.history.hidden = false; // yes, unhide entry
				}
			} else {
				this.history.hidden = true;
			}
		} else { // TO-ONE
			if (this.history.hidden) {
				if (!this.history.hiddenByUpdater) {
					this.history.hidden = false; // yes, unhide entry
				}
			} else {
				// Undoing a to-one cut leaves the entry visible and restores the captured value;
				// other types hide it.
				this.history.hidden = this.type != 26; // make hidden unless when undoing a cut
			}
			if (this.type == 26) { // undo cut - restore value representation
				this.history.current = this.oldValue;
			}
		}
	}

	@Override
	public void redo() {
		if (this.history.pd.isToMany()) {
			if (this.history.hidden) {
				if (!this.history.hiddenByUpdater) {
					this.history.hidden = false; // yes, unhide entry
				}
			} else {
				this.history.hidden = true;
			}
		} else { // TO-ONE
			if (this.history.hidden) { // yes, unhide entry
				if (!this.history.hiddenByUpdater) {
					this.history.hidden = false;
				}
			} else {
				// Redoing a to-one cut hides the entry again; current keeps the value restored by
				// undo.
				this.history.hidden = this.type == 26;
			}
		}
	}


	@Override
	public II18nMsg getMsg() {
		// Type 26 is described as a cut; every other type as a set.
		return new I18NMessage(this.type == 26 ? I18NKeys.cutElement : I18NKeys.setValue, new Object[]{this.history.getEntryString(), this.getElementName(this.related)});
	}

	@Override
	public String toString() {
		return this.getMsg().getText();
	}
}
