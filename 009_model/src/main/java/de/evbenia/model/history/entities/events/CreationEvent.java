package de.evbenia.model.history.entities.events;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;

/** History event for the creation of an element.
 */
public class CreationEvent extends AbstractHistoryEvent  {
	/**  entity that has been created. */
	public TypedElement te;

	/** we do not have access to a history entry.
	 * @param te {@link TypedElement}
	 */
	public CreationEvent(TypedElement te) {
		// te is a TypedElement, so getElementName names it via toString and never needs a history
		// entry.
		super(null);
		this.te = te;
	}

	@Override
	public II18nMsg getMsg() {
		return new I18NMessage(I18NKeys.createElement, new Object[]{this.te != null ? this.getElementName(this.te) : null});
	}

	@Override
	public void undo() {
		// Undo erases the created element and redo restores it, the inverse of DeletionEvent.
		this.te.erase();
	}

	@Override
	public void redo() {
		this.te.unDelete();
	}

	@Override
	public int compareTo(AbstractHistoryEvent o) {
		try {
			// The cast means comparing with another event type, or with a null te, ends in the
			// catch and returns 0.
			return this.te.compareTo(((CreationEvent) o).te);
		} catch (Exception ignored) {
			return 0;
		}
	}

	@Override
	public String toString() {
		return this.getMsg().getText();
	}
}
