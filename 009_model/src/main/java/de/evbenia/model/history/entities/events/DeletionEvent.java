package de.evbenia.model.history.entities.events;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;

/** Delete History Entry.
 */
public class DeletionEvent extends AbstractHistoryEvent {
	/** a reference back to the original element that has been deleted. */
	public TypedElement te;

	/** we do not have access to a history entry.
	 * @param te {@link TypedElement}
	 */
	public DeletionEvent(TypedElement te) {
		super(null);
		this.te = te;
	}

	@Override
	public II18nMsg getMsg() {
		// A null te passes a null argument into the message.
		return new I18NMessage(I18NKeys.deleteElement, new Object[]{this.te != null ? this.getElementName(this.te) : null});
	}

	@Override
	public void undo() {
		// Undo restores the deleted element and redo erases it again, the inverse of
		// CreationEvent.
		this.te.unDelete();
	}

	@Override
	public void redo() {
		this.te.erase();
	}

	@Override
	public int compareTo(AbstractHistoryEvent o) {
		try {
			// The cast means comparing with another event type, or with a null te, ends in the
			// catch and returns 0.
			return this.te.compareTo(((DeletionEvent) o).te);
		} catch (Exception ignored) {
			return 0;
		}
	}

	@Override
	public String toString() {
		return this.getMsg().getText();
	}
}
