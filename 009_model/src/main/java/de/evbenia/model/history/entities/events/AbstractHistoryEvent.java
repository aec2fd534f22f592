package de.evbenia.model.history.entities.events;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

/** An atomic change that can be undone and redone inside the {@link de.evbenia.core.undo.UndoManager}-infrastructure.
 */
public abstract class AbstractHistoryEvent implements IChangeOperation, Comparable<AbstractHistoryEvent> {
	/** A reference back to the history entry this event belongs to.
	 */
	public HistoryEntry history;

	/** The language neutral base-message.
	 */
	protected I18NMessage msg;

	/** base operation.
	 * @param history the HistoryEntry this event is added to, may be null
	 */
	public AbstractHistoryEvent(HistoryEntry history) {
		this.history = history;
		// Events without a history entry, such as creation and deletion, stay standalone.
		if (history != null) {
			// Runs before the subclass constructor body, so addEvent sees subclass fields still
			// unset, e.g. RelationEvent.type as 0.
			history.addEvent(this);
		}
	}

	/** Get a formatted name of an element used for descriptions. Line breaks in strings are replaced and long strings are shortened.
	 * @param value the object for which the name is needed
	 * @return "empty" if null, "&lt;noHistory&gt;" without history entry, the formatted name otherwise
	 */
	protected String getElementName(Object value) {
		if (value instanceof TypedElement) {
			return ((TypedElement) value).toString();
		}
		if (value == null) {
			return "empty";
		}
		if (this.history == null) {
			return "<noHistory>";
		}
		// Values other than elements need the entry's property definition for formatting, hence
		// the "<noHistory>" fallback above.
		String txt = this.history.pd.getAdaptedValue(value);
		if (this.history.pd.getType() instanceof StringTypeDefinition) {
			txt = txt.replaceAll(StringUtil.CRLF, " ").trim(); // CR NL by single spaces
			int length = txt.length();
			// Text over 80 chars keeps the first and last 35 chars around the ellipsis; a 100-char
			// text becomes 35 + ellipsis + 35. Text of 80 or fewer is left whole.
			if (length > 80) {
				txt = txt.substring(0, 35) + ' ' + I18NKeys.longTextEllipse.getText() + ' ' + txt.substring(length - 35, length);
			}
			txt = '"' + txt + '"';
		}
		return txt;
	}

	@Override
	public int compareTo(AbstractHistoryEvent o) {
		try {
			// Any failure, e.g. a missing history or element on either side, makes the events
			// compare equal.
			return this.history.te.compareTo(o.history.te); // order by the elements of the history entries
		} catch (Exception ignored) {
			return 0;
		}
	}
}
