/*
 * Saves form descriptions to the repository and turns changed forms into change items.
 * getChangeItems commits the manager's dirty elements, then compares each non-deleted dirty form's
 * content with the text the loader reads back from storage. Only forms whose text differs become
 * FormDescriptionChangeItems and are written through the persistor. setRepositoryPersistor must
 * run before any save or persist call, because those calls use pers. The dirty and final-dirty
 * flags live on the manager, so loader, saver and manager share them.
 */
package de.evbenia.views.forms.persistence;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.forms.entities.FormDescription;
import de.evbenia.views.forms.process.FormDescriptionManager;
import de.evbenia.views.process.ViewManagerBase;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

/**
 * Main persistence utility for {@link FormDescriptionManager}.
 * 
 *
 */
public class FormDescriptionSaver implements ViewManagerBase.IViewSaver<FormDescription> {
	/* Members -----------------------------------------------------------------------------------*/
	
	/** Global Persistor interface. */
	private RepositoryPersistor pers;
	
	/** {@link FormDescriptionManager} reference. */
	public FormDescriptionManager mgr;
	
	/* Constructors ------------------------------------------------------------------------------*/
	
	/**
	 * Constructor for the saver utility.
	 * @param mgr Reference to the form manager.
	 */
	public FormDescriptionSaver(FormDescriptionManager mgr) {
		this.mgr = mgr;
	}
	
	/* Initialization methods --------------------------------------------------------------------*/
	
	/**
	 * Set the persistor interface.
	 * 
	 * @param pers persistence interface for storage.
	 */
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
		hookSaveListeners();
	}

	@Override
	public double getPriorityLevel() {
		return 3.4;
	}

	@Override
	public II18nMsg getDescription() {
		return I18NKeys.saveFormDesc;
	}

	@Override
	public BooleanExpression dirty() {
		// The manager's own property is returned, so any change the manager makes to it is seen
		// here without copying.
		return mgr.dirty;
	}
	
	@Override
	public boolean isFinalDirty() {
		return mgr.finalDirty;
	}
	
	@Override
	public void resetFinalDirty() {
		mgr.finalDirty = false;
	}
	
	/* -------------------------------------------------------------------------------------------*/
	
	@Override
	public List<IChangeItem> getChangeItems() {
		// When the manager is not dirty, no scan happens and the empty list at the end is
		// returned.
		if (dirty().get()) {
			mgr.commitDirtyElements();
			// A ConcurrentModificationException while iterating dirties restarts the whole scan
			// with a new list; the first pass that completes returns. If dirties is null after the
			// commit, the empty list is returned.
			while (mgr.dirties != null) {
				try {
					List<IChangeItem> list = new ArrayList<>();
					for (IViewDescription desc : mgr.dirties.keySet()) {
						if (desc instanceof FormDescription && !desc.isDeleted()) {
							FormDescriptionChangeItem ci = new FormDescriptionChangeItem((FormDescription)desc);
							// A fresh description carrying only the id is filled by the loader, so
							// origXML is the stored text and oldDesc becomes the undo-side state.
							FormDescription oldDesc = new FormDescription();
							oldDesc.id = desc.getID();
							String origXML = mgr.loader.fillViewDescription(oldDesc);
							String xml = ci.xml = ((FormDescription)desc).content;
							// A form whose content equals the stored text yields no item and no
							// write.
							if (!xml.equals(origXML)) {
								ci.desc = desc;
								ci.oldDesc = oldDesc;
								list.add(ci);
								// Storage is updated right away, keyed by the id as a string, with
								// 0 passed as the modification date.
								pers.setFormDescription(StringUtil.toByteArray(xml), desc.getID()+"", 0);
							}
						}
					}
					return list;
				} catch (ConcurrentModificationException e) {
					 // always try again in case of an concurrent modification exception.
				}
			}
		}
		return Collections.emptyList();
	}

	@Override
	@SuppressWarnings("unused")
	public boolean writeChangeItem(IChangeItem item, DataOutputStream dos) {
		return false; // there are no add-on change items
	}
	
	@Override
	public void commitChanges(ChangeRecord record) {
		// Runs once the change record is committed and clears the changes the manager has
		// collected.
		mgr.clearChanges();
	}
	
	/* Implementation ----------------------------------------------------------------------------*/
	
	/**
	 * Hook for save listeners; no listeners are registered.
	 */
	private void hookSaveListeners() {
	}

	@Override
	public void persistViewDescription(FormDescription desc) {
		// Writes the content directly, without creating a change item, keyed and dated like the
		// write in getChangeItems.
		pers.setFormDescription(StringUtil.toByteArray(desc.content), desc.getID()+"", 0);
	}

	@Override
	public boolean exportViewDescription(IViewDescription desc, File file) throws IOException {
		// Any other description type returns false without touching the file; a form's content is
		// written unchanged, and try-with-resources closes the writer.
		if (desc instanceof FormDescription){
			try (FileWriter out = new FileWriter(file)) {
				out.write(((FormDescription)desc).content);
			}
			return true;
		}
		return false;
	}
}
