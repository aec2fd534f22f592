/*
 * An undoable transaction for one change to a table view's column configuration, keyed by a
 * ViewConfigUndoEventKey that also serves as its display message. Only two keys do anything. For
 * columnRuleDrop, undo and redo defer entirely to the base transaction. For columnActionChanged,
 * the column's click action swaps between the stored old value and the value captured during undo,
 * and the controller is notified. Because newValue is only filled by undo, redo relies on an undo
 * having run first. Any other key leaves both operations doing nothing.
 */
package de.evbenia.tableview.ui.config.control.transactions;

import de.evbenia.core.actions.OnCellClickAction;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.AbstractTransaction;
import de.evbenia.tableview.ui.config.control.SubTableDescriptionController;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;

public class ColumnConfigurationEvent extends AbstractTransaction {

	private TableConfigController controller;
	private LineFacade line;
	public SubTableDescriptionController sub;
	private ColumnFacade column;
	
	private final ViewConfigUndoEventKey key;
	
	private Object oldValue;
	private Object newValue;

	public ColumnConfigurationEvent(TableConfigController controller,
			ViewConfigUndoEventKey key, Object oldValue) {
		
		this.controller = controller;
		this.key = key;
		this.oldValue = oldValue;
	}
	
	public ColumnConfigurationEvent(ColumnFacade column, ViewConfigUndoEventKey key, Object oldValue) {
		// The controller is read from the column's container, so the column must already belong to
		// one. This is the only constructor that sets column, which columnActionChanged needs.
		this.controller = column.container.controller;
		this.column = column;
		this.key = key;
		this.oldValue = oldValue;
	}
	
	public ColumnConfigurationEvent(ColumnsContainerFacade container, ViewConfigUndoEventKey key, Object oldValue) {
		this.controller = container.controller;
		this.key = key;
		this.oldValue = oldValue;
	}

	@Override
	public boolean isPopulated() {
		return true;
	}

	boolean isSameTypeWithOtherLine(ColumnConfigurationEvent other){
		// The key is compared by enum identity and line by reference.
		if(this.key == other.key && this.line != other.line){
			return true;
		}
		return false;
	}
	
	@Override
	public void undo() {
		switch (key) {
		case columnRuleDrop:
			super.undo();
			break;
			
		case columnActionChanged:
			// The current action is saved before the old one is restored, so redo can reapply it.
			// Undo restores the field before super.undo, while redo calls super.redo first,
			// reversing the order.
			newValue = column.action;
			column.action = (OnCellClickAction) oldValue;
			controller.notifyColumnLinkChanged(column);
			super.undo();
			break;
			
		default:
			break;
		}
	}

	@Override
	public void redo() {
		switch (key) {
		case columnRuleDrop:
			super.redo();
			break;
			
		case columnActionChanged:
			super.redo();
			column.action = (OnCellClickAction) newValue;
			controller.notifyColumnLinkChanged(column);
			break;

		default:
			break;
		}
	}

	@Override
	public II18nMsg getMsg() {
		// Returning the key as the message works because ViewConfigUndoEventKey implements
		// II18nMsg.
		return key;
	}
	
	@Override 
	public String toString(){
		return I18NMessages.getMessage(getMsg());
	}
}
