/*
 * Keeps the pages of a report view, which are either the root sections from FormDataConnector or a
 * single special page when the root has no path, together with a zero-based pointer to the current
 * page. Root pages get their fields evaluated only when first read, but child sections from
 * getSections are evaluated at once. The constructor registers a commit listener on the
 * connector's undo manager and a change-record listener, and dispose removes them. The connector
 * must be initialized before construction, since hookListeners casts and dereferences its undo
 * manager. Every refresh triggered by model changes fires MODIFIED.
 */
package de.evbenia.forms.ui.view.control;

import de.evbenia.core.accessControl.IAccessControlEvents;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.utils.QueueingTrigger;
import de.evbenia.forms.ui.config.facades.SectionFacade;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.history.entities.ChangeRecordChanges;
import de.evbenia.model.history.entities.events.CreationEvent;
import de.evbenia.model.history.entities.events.DeletionEvent;
import de.evbenia.model.history.entities.events.PropertyEvent;
import de.evbenia.model.history.entities.events.RelationEvent;
import de.evbenia.model.history.entities.transactions.PasteTextTransaction;
import de.evbenia.model.history.process.ChangeRecordUpdater;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class ReportManager {

	// ********************************************************************************************
	// attributes

	public final EventType MODIFIED = new EventType();

	/**
	 * Supplies sections, field values and the undo manager whose commits drive refreshes.
	 */
	private final FormDataConnector connector;
	/**
	 * Rebuilt by initialize; the FormSection objects, and the fields cached in them, do not
	 * survive a refresh.
	 */
	private List<FormSection> pages = new ArrayList<>();
	/**
	 * Set only when there are no root sections.
	 */
	private FormSection specialPage;
	/**
	 * Zero-based; it becomes -1 when a refresh finds no pages.
	 */
	private int pagePointer = 0;

	// true while a change set by setValue is committed: the refresh then runs synchronously
	private boolean isEditing;

	// registered on the model history's commit notifier until dispose
	private QueueingTrigger.Listener<List<IChangeOperation>> commitListener;

	// ********************************************************************************************
	// constructors

	public ReportManager(FormDataConnector connector) {
		super();
		this.connector = connector;
		// Listeners are hooked at once, so the connector must already have a model connector.
		hookListeners();
	}

	// ********************************************************************************************
	// public methods

	public void initialize() {
		// Clearing drops cached fields, so each page is evaluated again on next access.
		pages.clear();
		specialPage = null;
		List<FormSection> sections = connector.getRootSections();
		// An empty list still counts as sections and leaves the special page null.
		if (sections!=null)
			pages.addAll(sections);
		else {
			specialPage = connector.getSpecialRootSection();
		}
	}

	public void refresh() {
		// The adapter's facades are rebuilt first, because section evaluation looks them up from
		// it.
		connector.refreshDataConnection();
		refreshContent();
	}

	private void refreshContent() {
		// Keeps the current pointer, which the next step brings back into range.
		initialize();
		// Clamps the pointer to the pages: pointer 4 with 3 pages becomes 2, and -1 becomes 0 once
		// there are pages again. With no pages it becomes -1, which getCurrentRootSection treats as
		// no section.
		pagePointer = Math.min(Math.max(pagePointer, 0), pages.size()-1);
	}

	public boolean hasPages() {
		return !pages.isEmpty();
	}

	public EvaluationContext getViewContext() {
		return connector.getViewContext();
	}

	public FormSection getCurrentRootSection() {
		FormSection section = null;
		// The range check also covers the -1 left by a refresh with no pages.
		if (pagePointer>=0 && pagePointer<pages.size())
			section = pages.get(pagePointer);
		if (section!=null && !section.isInitialized())
			connector.updateFields(section);
		return section;
	}

	public FormSection getSpecialPage() {
		// Evaluated on first access, as with root pages.
		if (specialPage!=null && !specialPage.isInitialized())
			connector.updateFields(specialPage);
		return specialPage;
	}

	/**
	 * Moves the pointer to the previous (down=false) or next (down=true) section.
	 * The pointer stays at the first or last page
	 * if the caller decreases or increases it further
	 *
	 * @param down
	 * @return the pointer position
	 */
	public int movePointer(boolean down) {
		// With 3 pages and the pointer at 2, moving down keeps 2; with no pages the pointer stays
		// at -1 either way.
		if (down && pagePointer<pages.size()-1)
			pagePointer++;
		if (!down && pagePointer>0)
			pagePointer--;
		return pagePointer;
	}

	/**
	 * Public index depends on the user: counting starts at 1!
	 */
	public int getPagePointer() {
		// Pointer 0 is shown as 1, and -1 (no pages) as 0.
		return pagePointer+1;
	}

	/**
	 * Public index depends on the user: counting starts at 1!
	 */
	public boolean setPagePointer(int pos) {
		// With 3 pages, asking for 5 clamps to 3 and sets the pointer to 2; asking for 0 or the
		// current page returns false.
		if (pos<=0 || pagePointer==pos-1)
			return false;
		if (pos>pages.size())
			pos = pages.size();
		pagePointer = pos-1;
		return true;
	}

	public int getPageCount() {
		return pages.size();
	}

	public boolean setPageIndex(int pos) {
		// Zero-based and not clamped: an index outside the pages is rejected and the pointer kept.
		if (pos<0 || pos >= pages.size())
			return false;
		pagePointer = pos;
		return true;
	}

	public List<FormSection> getSections(FormSection parent, SectionFacade facade) {
		// child Sections contain initialized fields:
		List<FormSection> sections = connector.getChildSections(parent, facade);
		for (FormSection section : sections) {
			// Child sections are evaluated eagerly, unlike root pages.
			connector.updateFields(section);
		}
		return sections;
	}

	public void setValue(EvaluationResultSegment element, IOperand path, Object data) {
		// Cleared again by the commit listener after it handles a batch.
		isEditing = true;
		Message problems = connector.setValue(element, path, data);
		// Problems are logged only when the admin check comes back with doit set, and then with
		// severity 1.
		if (problems != null && Notifier.notify(IAccessControlEvents.CHECK_CAN_BE_ADMIN).doit) {
			problems.severity = 1;
			Logger.logMessage(problems);
		}
	}

	/**
	 * Removes the listeners of hookListeners; called when the view is closed.
	 */
	public void dispose() {
		((ModelHistoryManager) connector.getUndoManager()).commitNotifier.removeListener(commitListener);
		// Drops the change-record listener registered under this object.
		Notifier.removeListener(this);
	}

	// ********************************************************************************************
	// private methods

	private void hookListeners() {
		// check composite operations on the model data:
		((ModelHistoryManager) connector.getUndoManager()).commitNotifier.addListener(commitListener = new QueueingTrigger.Listener<List<IChangeOperation>>() {
			@Override
			public synchronized void process(final List<IChangeOperation> batch) {
   	   				// Each commit delivers one batch of operations. Null batches are skipped.
   	   				final List<IChangeOperation> changes = new ArrayList<>();

	   	    		// Copying the batch gives this listener its own list.
	   	    		if (batch != null)
	   	    			changes.addAll(batch);
	   	    		// An empty or null batch clears the editing flag without a refresh.
	   	    		if (changes.isEmpty()) {
	   	    			isEditing = false;
	   	   	    		return;
	   	    		}

	   	    		final Set<TypeDefinition> types = new HashSet<TypeDefinition>();
	   	    		final Set<PropertyDefinition> props = new HashSet<PropertyDefinition>();
	   	    		// Arrays use identity equality, so each relation event adds its own entry even
	   	    		// for the same definition and related object.
	   	    		final Set<Object[]> rels = new HashSet<Object[]>();

	   	    		// Creations and deletions add their type, property events their property
	   	    		// definition, relation events both the definition and a pair, and pasted text
	   	    		// its type and definitions. Other operations add nothing, but a non-empty
	   	    		// batch still leads to a refresh.
	   	    		for (IChangeOperation op : changes) {
						if (op instanceof CreationEvent) {
		   	    			CreationEvent e = (CreationEvent)op;
		   	    			types.add(e.te.getType());
		   	    		} else if (op instanceof DeletionEvent) {
		   	    			DeletionEvent e = (DeletionEvent)op;
		   	    			types.add(e.te.getType());
		   	    		} else if (op instanceof PropertyEvent) {
		   	    			PropertyEvent e = (PropertyEvent)op;
		   	    			props.add(e.history.pd);
		   	    		} else if (op instanceof RelationEvent) {
		   	    			RelationEvent e = (RelationEvent)op;
		               		props.add(e.history.pd);
		               		rels.add(new Object[]{e.history.pd, e.related});
		   	    		} else if (op instanceof PasteTextTransaction) {
		   	    			PasteTextTransaction e = (PasteTextTransaction)op;
		   	    			types.add(e.getType());
		   	    			if (e.pds!=null)
		   	    				props.addAll(e.pds);
		   	    		}
					}
	   	    		// While editing, the refresh runs on the listener's thread; otherwise it is
	   	    		// queued as a task on the ExecutionEngine.
	   	    		if (isEditing) {
	   	    			refreshCompositeChanges(types, props, rels);
	   	    		} else {
			   	    	ExecutionEngine.execute(new Task() {
							@Override
			       			public void execute() {
			   	    			refreshCompositeChanges(types, props, rels);
			        		}
			   	    	});
	   	    		}
	   	    		// Cleared only after the refresh has run or been queued.
	   	    		isEditing = false; // do this at the end
			}});

		Notifier.addListener(new Listener(this, ChangeRecordUpdater.CHANGE_RECORD_LOADED, Listener.DIRECT) {
				@Override
				public void handleEvent(Notifier.Notification event) {
					// The event data must be a ChangeRecordChanges; other data fails the cast.
					ChangeRecordChanges dto = (ChangeRecordChanges) event.data;
					refreshCompositeChanges(dto.types, dto.props, dto.rels);
				}});

	}

	private void refreshCompositeChanges(final Set<TypeDefinition> types, final Set<PropertyDefinition> props, final Set<Object[]> rels) {
   		// Rebuilds the pages without refreshing the data connection first, unlike refresh.
   		refreshContent();
   		Notifier.notify(MODIFIED);
	}
}
