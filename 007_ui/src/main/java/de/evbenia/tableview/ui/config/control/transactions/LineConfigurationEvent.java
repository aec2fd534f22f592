package de.evbenia.tableview.ui.config.control.transactions;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.AbstractTransaction;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.config.facades.LineFacade;

/**
 * Implementation of a line configuration undo /redo event.
 */
public class LineConfigurationEvent extends AbstractTransaction {
	
	// Key provides action/description as well as key to synchronise.
	private final ViewConfigUndoEventKey key;
	
	// The affected line, all events need to be linked to one.
	private LineFacade line;
	
	// Save old and new settings in order to undo/redo in both directions.
	private Object oldValue;
	private Object newValue ;
	
	/**
	 * Create a line configuration event and populate it with the corresponding line.
	 * The given int is stored as the old value.
	 *  
	 * @param line
	 * 				the corresponding line
	 * @param evtKey
	 * 				a key describing the type of update
	 * @param td
	 * 				a type definition (not used)
	 * @param oldValue
	 * 				the old value in the line.
	 */
	public LineConfigurationEvent(LineFacade line, ViewConfigUndoEventKey evtKey, TypeDefinition td, int oldValue) {
		// The type definition is ignored. The int is boxed so that undo can cast oldValue back to
		// Integer.
		this(line,evtKey,Integer.valueOf(oldValue));
	}
	
	/**
	 * Create a line configuration event and populate it with the corresponding line.
	 * The old value is set right here.
	 *  
	 * @param line
	 * 				the corresponding line
	 * @param evtKey
	 * 				a key describing the type of update
	 * @param oldValue
	 * 				the old value in the line.
	 */
	public LineConfigurationEvent(LineFacade line, ViewConfigUndoEventKey evtKey, Object oldValue) {
		this(line,evtKey);
		this.oldValue = oldValue; 
	}
	
	/**
	 * Create a line configuration event and populate it with the corresponding line.
	 *  
	 * @param line
	 * 				the corresponding line
	 * @param evtKey
	 * 				a key describing the type of update
	 */
	public LineConfigurationEvent(LineFacade line, ViewConfigUndoEventKey evtKey) {
		this.line = line;
		key = evtKey;
	}
	
	public boolean isPopulated() {
		return true;
	}
	
	
// Handle transaction events.
	
	public boolean isSameTypeWithOtherLine(LineConfigurationEvent next)  {
		// Both checks compare references. This returns true only for the same key on a different
		// line instance.
		if(key==next.key) {
			if(line != next.line) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void undo() {
		switch (key) {
			case lineMoved:
				// Save the current position in order to enable a redo
				newValue = line.controller.lineRules.indexOf(line);
				// Nested operations are undone before the line moves back. Redo runs the same two
				// steps in reverse order.
				if(!operations.isEmpty()) {
					super.undo();
				}
				line.controller.moveLineBack(line,(Integer) oldValue);
				break;

			default:
				break;
		}
	}

	
	@Override
	public void redo() {
		switch (key) {
			case lineMoved:
				line.controller.moveLineBack(line, (Integer) newValue);
				if(!operations.isEmpty()) {
					super.redo();
				}
				break;
			default:
				break;
		}
	}
	
	public II18nMsg getMsg() {
		switch (key) {
		case lineMoved:
			// With no nested line event, this falls through to default and returns this event's
			// own key.
			if(!operations.isEmpty() && operations.get(0) instanceof LineConfigurationEvent) {
				return ((LineConfigurationEvent)operations.get(0)).getMsg();
			}
		default:
			return key;
		}
	}
	
	@Override
	public String toString() {
		return I18NMessages.getMessage(getMsg());
	}

}
