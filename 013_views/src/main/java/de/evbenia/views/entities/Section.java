package de.evbenia.views.entities;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.explorer.ExplorerEntryContainer;
import de.evbenia.core.explorer.IExplorerEntry;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.process.ViewDescriptionsManager;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;

/**
 * A simple section. Contains (visible) {@link IViewDescription}s.
 * 
 */
public class Section extends ExplorerEntryContainer {

	/** All entries in this group. */
	public final TransactionalList<IViewDescription> allEntries = new TransactionalList<>();
	/** The manager managing this section. Injected in the {@link ViewDescriptionsManager}.*/
	public ViewDescriptionsManager mgr;
	/** The original section name. */
	public String origName;

	/** Indicates if all (visible) views are personal. */
	private final MappingBooleanBinding allViewsPersonal = new MappingBooleanBinding(this, "allViewsPersonal", true);
	/** Indicates if this section is editable. */
	private final BooleanExpression editable = AccessControlObservables.isAdministrator.or(allViewsPersonal);
	
	/** Listener for any protection changes. */
	private ChangeTrigger.Listener<Void> protectionListener = v -> updateVisibleViews();

	/* Handle changes at the view level. */
	private ListChangeListener<IViewDescription> allEntriesListener = c -> {
		// Protection listeners move with the entries, so removed views stop triggering updates for
		// this section.
		while(c.next()) {
			for(IViewDescription view : c.getRemoved()) {
				view.protectorProperty().removeListener(this.protectorListener);
				if(view.getProtector() != null)
					((IViewProtector) view.getProtector()).removeChangeListener(protectionListener);
			}
			for(IViewDescription view : c.getAddedSubList()) {
				if(view.getProtector() != null)
					((IViewProtector) view.getProtector()).addChangeListener(protectionListener);
			}
		}
		// Runs once per change batch, after all sub-changes are handled.
		updateVisibleViews();
	};

	/* Listener for each view protector of the visible views. */
	private ChangeListener<IViewProtector> protectorListener = (observable, oldValue, newValue) -> {
		// Keeps allViewsPersonal keyed by the current protector: the replaced one is dropped
		// before the new one's personal flag is mapped.
		if(oldValue != null)
			allViewsPersonal.remove(oldValue);
		if(newValue != null)
			allViewsPersonal.put(newValue, newValue.personal());
	};
	
	/**
	 * Creates a new entry.
	 */
	public Section() {
		// origName is fixed by the first non-blank name and kept afterwards, so later renames do
		// not change the import name.
		getNameProperty().addListener((observable,oldValue,newValue) -> {
			if(origName == null && newValue != null && !newValue.isBlank()) {
				origName = newValue;
			}
		});
	}
	
	/**
	 * Set the associated manager.
	 * @param mgr not null
	 */
	public void setManager(ViewDescriptionsManager mgr) {
		this.mgr = mgr;
	}
	
	@Override
	public String getStyleId() {
		return "section-cell";
	}

	@Override
	public List<? extends IExplorerEntry> getContainingList(boolean asSibling) {
		// Siblings of a section are the manager's sections; its children are all entries,
		// including unreadable ones. mgr must be set first.
		return asSibling ? mgr.allSections : allEntries;
	}
	
	/**
	 * The original import name or if none the current name.
	 * @return The original or current name.
	 */
	public String getOrigName() {
		return origName != null ? origName : getName();
	}


	/**
	 * Adds a listener keeps track of all entries in this section 
	 * which are visible btw. readable at the access control level.
	 */
	public void addVisibleViewsListener() {
		// Added and run at once, so entries already present get protection listeners right away.
		BindUtils.addAndRunListener(allEntries,allEntriesListener);
	}

	/*
	 * Changes the visible views by checking the read permissions.
	 * Adds also a listener to track access control changes.
	 * These will be immediately be handled.
	 */
	private synchronized void updateVisibleViews() {
		
		// Rebuilt on every call so that views no longer visible stop influencing editable.
		allViewsPersonal.clear();
		List<IViewDescription> list = new LinkedList<>();
		for(IViewDescription desc : allEntries) {
			desc.protectorProperty().removeListener(protectorListener);
			// A view without a protector counts as readable.
			if(desc.getProtector() != null && !desc.getProtector().isReadEnabled())
				continue;
			
			desc.setContainingList(allEntries);
			list.add(desc);
			// Running the listener now maps the current protector's personal flag.
			BindUtils.addAndRunListener(desc.protectorProperty(), protectorListener);
		}
		
		// The list is completed here, and entries is replaced in one step on the FX thread.
		FXRunner.run(() -> entries.setAll(list));
	}

	/**
	 * Gets the index of this section in the list of all sections. If the 
	 * section is not in the list of all sections, -1 is returned.
	 * @return The index of the section or -1 if section is not in 
	 * 					list of all sections.
	 */
	public int getIndex() {
		return mgr.allSections.indexOf(this);
	}

	/**
	 * True if this section contains entries to which anyone has a read access.
	 * @return True/False.
	 */
	public boolean isPublic() {
		// Only readable views are in entries; an empty section is not public.
		for(IExplorerEntry view : entries) {
			if(!((IViewDescription) view).isPersonal())
				return true;
		}
		return false;
	}
	
	/**
	 * Is the section editable, i.e. is the user an administrator or are all views personal?
	 * @return True/false.
	 */
	public boolean isEditable() {
		return editable.get();
	}
	
	@Override
	public String toString() {
		String name = getName();
		// Both the default and the new section name are shown as the new-section text.
		if(I18NKeys.defltSectionName.getText().equals(name) || I18NKeys.newSectionName.getText().equals(name))
			return I18NKeys.newSectionName.getText();
		
		return I18NMessages.getMessage(I18NKeys.sectionName, name);
	}
}
