package de.evbenia.model.history.entities.events;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.history.entities.HistoryEntry;

/** Set History Entry.
 */
public class PropertyEvent extends AbstractHistoryEvent {
	/** When set, undo restores the original value of the history entry (or the type's default value) instead of {@link #oldValue}. */
	public boolean useOrig;

	/** The value set by this event. */
	public IFieldEntry newValue;

	/** The previous value, used by undo. */
	public IFieldEntry oldValue;

	/** Create an event for the given HistoryEntry.
	 * @param history {@link HistoryEntry}
	 */
	public PropertyEvent(HistoryEntry history) {
		super(history);
	}

	private IFieldEntry getOldValue() {
		// With useOrig the entry's orig is used, else the property type's default value. Without
		// useOrig, oldValue is used.
		return this.useOrig ? this.history.orig != null ? this.history.orig : this.history.pd.getType().getDefaultValue() : this.oldValue ;
	}

	@Override
	public void undo() {
		IFieldEntry old = this.getOldValue();
		// With no previous value the entry is hidden instead of current being set to null, so
		// current keeps its last value.
		if (old == null) {
			this.history.hidden = true;
		} else {
			this.history.current = old;
		}
	}

	@Override
	public void redo() {
		this.history.current = this.newValue;
		// Redo always unhides, including entries hidden by undo.
		this.history.hidden = false;
	}

	@Override
	public II18nMsg getMsg() {
		// A null newValue is described as a cut of the old value.
		if (this.newValue == null) {
			return new I18NMessage(I18NKeys.cutElement, new Object[]{this.getElementName(this.oldValue), this.history.getEntryString()});
		} else {
			return new I18NMessage(I18NKeys.setValue, new Object[]{this.history.getEntryString(), this.getElementName(this.newValue)});
		}
	}

	@Override
	public String toString() {
		return this.getMsg().getText();
	}
}
