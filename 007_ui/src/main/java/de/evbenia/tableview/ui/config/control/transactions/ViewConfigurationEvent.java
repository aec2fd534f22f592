package de.evbenia.tableview.ui.config.control.transactions;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.AbstractTransaction;
import de.evbenia.tableview.ui.config.control.SubTableDescriptionController;
import de.evbenia.tableview.ui.config.control.TableConfigController;

/**
 * Implementation of a view configuration undo /redo event.
 */
public class ViewConfigurationEvent extends AbstractTransaction {

	/**
	 * Every subview and basedOnChanged case casts this to SubTableDescriptionController. Any other
	 * controller fails with ClassCastException.
	 */
	private TableConfigController controller;
	
	// Key provides action/description as well as key to synchronise.
	private final ViewConfigUndoEventKey key;
	
	// Save old and new settings in order to undo/redo.
	private Object oldValue;
	private Object newValue ;
	
	/**
	 * Create a view configuration event and populate it.
	 *  
	 * @param controller
	 * 				the corresponding controller
	 * @param key
	 * 				a key describing the type of update
	 * @param oldValue
	 * 				the old value.
	 */
	public ViewConfigurationEvent(TableConfigController controller, ViewConfigUndoEventKey key, Object oldValue) {
		this.controller = controller;
		this.key = key;
		this.oldValue = oldValue;
		
		switch(key) {
		case basedOnChanged:
			// Redo restores the rule text that exists when this event is constructed, not the text
			// present at undo time.
			newValue = ((SubTableDescriptionController)controller).ruleMgr.getText();
			break;
		default:
			break;
		}
	}
	
	public boolean isPopulated() {
		return true;
	}
	
	
	@Override
	public void undo() {
		switch (key) {
		case subviewCreated:
			// Nested operations are undone before the subview is removed. Redo also runs them
			// first, before recreating it.
			super.undo();
			((SubTableDescriptionController) controller).uncreateSubView();
			break;
		case subviewDeleted:
			((SubTableDescriptionController) controller).recreateSubView();
			break;
		case subviewNameChanged:
			// The current name is captured only here, so redo sets the name seen at the last undo.
			newValue = ((SubTableDescriptionController) controller).getName();
			((SubTableDescriptionController) controller).setName((String)oldValue);
			break;
		case basedOnChanged:
			((SubTableDescriptionController)controller).resetRule((String)oldValue);
			break;
		default:
			break;
		}
	}

	
	@Override
	public void redo() {
		switch (key) {
		case subviewCreated:
			super.redo();
			((SubTableDescriptionController) controller).recreateSubView();
			break;
		case subviewDeleted:
			((SubTableDescriptionController) controller).uncreateSubView();
			break;
		case subviewNameChanged:
			((SubTableDescriptionController) controller).setName((String)newValue);
			break;
		case basedOnChanged:
			((SubTableDescriptionController)controller).resetRule((String)newValue);
			break;
		default:
			break;
		}
	}
	
	public II18nMsg getMsg() {
		return key;
	}
	
	@Override
	public String toString() {
		return I18NMessages.getMessage(getMsg());
	}


}
