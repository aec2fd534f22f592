/*
 * Records one undoable change to a report description and replays it through
 * FormDescriptionsManager and its view manager tMgr. Events built with a
 * FormDescriptionChangeEventKey dispatch undo and redo on that key. Events built with a
 * TableDescriptionChangeEventKey leave key2 null and use only the inherited behaviour. After each
 * handled key the description is reported modified, and the event's message comes from the key and
 * the description name.
 */
package de.evbenia.forms.process;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.forms.entities.FormDescription;
import de.evbenia.tableview.entities.IViewDescription;
import de.evbenia.tableview.process.TableDescriptionChangeEvent;
import de.evbenia.tableview.process.TableDescriptionChangeEventKey;

/**
 * Undo support for all structural changes on report descriptions.
 */
public class FormDescriptionChangeEvent extends TableDescriptionChangeEvent {

	private final FormDescriptionsManager mgr;
	
	/**
	 * Stays null when the table explorer constructor is used, so undo and redo then delegate
	 * straight to the parent.
	 */
	public FormDescriptionChangeEventKey key2;
	
	/**
	 * constructor used for all operations without report description.
	 */
	public FormDescriptionChangeEvent(FormDescriptionChangeEventKey key2, FormDescriptionsManager mgr) {
		// No table key is given to the parent here; key2 alone selects what undo and redo do.
		super(null, mgr.tMgr);
		
		this.key2 = key2;
		this.mgr = mgr;
	}
	
	
	/**
	 * used for details on report description creation (cover event has no report information).
	 */
	public FormDescriptionChangeEvent(FormDescriptionChangeEventKey key2, FormDescriptionsManager mgr, 
			String section, IViewDescription desc) {
		this(key2, mgr);
		
		this.section = section;
		this.desc = desc;
	}
	
	/**
	 * for use on removal events only.
	 */
	public FormDescriptionChangeEvent(FormDescriptionChangeEventKey key2, FormDescriptionsManager mgr, 
			String section, IViewDescription desc, int index) {
		this(key2, mgr, section, desc);
		this.index = index;
	}

	/**
	 * for use on table explorer events being tracked.
	 */
	public FormDescriptionChangeEvent(TableDescriptionChangeEventKey key, FormDescriptionsManager mgr, 
			String oldSection, String newName, IViewDescription desc, int oldIndex, int newIndex) {
		super(key,mgr.tMgr);
		this.mgr = mgr;
		
		section = oldSection;
		this.newName = newName;
		this.desc = desc;
		index = oldIndex;
		this.newIndex = newIndex;
	}

	@Override
	public boolean hasEvents() {
		return true;
	}
	
	@Override
	public void undo() {
		if (key2 == null) {
			super.undo();
			return;
		}
		switch (key2) {
		case newReportDescriptionCover:
		case copyReportDescription:
			super.undo();
			break;
		case newReportDescription:
			mgr.unCreateDescription((FormDescription) desc);
			break;
		// The inherited undo runs first, and then the description is restored at its saved section
		// and index; redo reverses this order, deleting before the inherited redo.
		case deleteReportDescription:
			super.undo();			
			mgr.tMgr.undoDeleteTableDescription(section, desc, index);
			break;
		// Keys not listed return before the modification notice is fired.
		default:
			super.undo();
			return;
		}
		mgr.tMgr.fireModified(desc);
	}
		
	@Override
	public void redo() {
		if (key2 == null) {
			super.redo();
			return;
		}
		switch (key2) {
		case newReportDescriptionCover:
		case copyReportDescription:
			super.redo();
			break;
		case newReportDescription:
			mgr.reCreateDescription((FormDescription) desc);
			break;
		case deleteReportDescription:
			mgr.tMgr.redoDeleteTableDescription(section, desc);			
			super.redo();
			break;
		default:
			super.redo();
			return;
		}
		mgr.tMgr.fireModified(desc);
	}


	public boolean isDeleteTransaction() {
		if(key2 == FormDescriptionChangeEventKey.deleteReportDescription)
			return true;
		
		return false;
	}

	@Override
	public II18nMsg getMsg() {
		// A delete that carries inherited operations reports a multiple deletion instead of naming
		// one description.
		if(isDeleteTransaction() && !operations.isEmpty())
			return TableDescriptionChangeEventKey.deleteMultiple;
		
		return new I18NMessage(key2,desc.getName());
	}
		
	@Override
	public String toString() {
		return I18NMessages.getMessage(getMsg());
	}
}
