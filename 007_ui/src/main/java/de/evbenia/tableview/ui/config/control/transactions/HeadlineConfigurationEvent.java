/*
 * An undoable transaction that moves the fix flag between headlines. hl is the headline that
 * gained the flag, and oldValue, cast to HeadlineFacade, is the one that held it before. Undo
 * clears hl and restores the old one, and redo does the reverse. Either side may be null. Only
 * hlFixChanged acts.
 */
package de.evbenia.tableview.ui.config.control.transactions;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.AbstractTransaction;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;

public class HeadlineConfigurationEvent extends AbstractTransaction {

	private HeadlineFacade hl;
	
	public final ViewConfigUndoEventKey key;
	
	private Object oldValue;
	public Object newValue;

	/**
	 * hl stays null here, so for hlFixChanged only the previous headline's flag is changed.
	 */
	public HeadlineConfigurationEvent(TableConfigController controller,
			ViewConfigUndoEventKey key, Object oldValue) {
		
		this.key = key;
		this.oldValue = oldValue;
	}
	
	public HeadlineConfigurationEvent(HeadlineFacade hl, ViewConfigUndoEventKey key, Object oldValue) {
		this.hl = hl;
		this.key = key;
		this.oldValue = oldValue;
	}

	@Override
	public boolean isPopulated() {
		return true;
	}

	@Override
	public void undo() {
		switch (key) {
		case hlFixChanged:
			if(hl != null)
			{
				hl.fix = false;
			}
			// A null oldValue means no headline held the flag before, so only hl is changed.
			if(oldValue != null)
			{
				((HeadlineFacade)oldValue).fix = true;
			}
			break;
			
		default:
			break;
		}
	}

	@Override
	public void redo() {
		switch (key) {
		case hlFixChanged:
			if(hl != null)
			{
				hl.fix = true;
			}
			if(oldValue != null)
			{
				((HeadlineFacade)oldValue).fix = false;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public II18nMsg getMsg() {
		return key;
	}
	
	@Override 
	public String toString(){
		return I18NMessages.getMessage(getMsg());
	}
}
