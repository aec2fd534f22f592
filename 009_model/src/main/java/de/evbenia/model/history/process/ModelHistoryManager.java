package de.evbenia.model.history.process;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.QueueingTrigger;
import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.history.entities.events.AbstractHistoryEvent;
import de.evbenia.model.history.entities.events.CreationEvent;
import de.evbenia.model.history.entities.events.DeletionEvent;
import de.evbenia.model.history.entities.events.PropertyEvent;
import de.evbenia.model.history.entities.events.RelationEvent;
import de.evbenia.model.history.entities.transactions.AbstractModelTransaction;
import de.evbenia.model.history.entities.transactions.CopyTransaction;
import de.evbenia.model.history.entities.transactions.CreateTransaction;
import de.evbenia.model.history.entities.transactions.CutTransaction;
import de.evbenia.model.history.entities.transactions.DeleteTransaction;
import de.evbenia.model.history.entities.transactions.IfTransaction;
import de.evbenia.model.history.entities.transactions.PasteTextTransaction;
import de.evbenia.model.history.entities.transactions.PropSetTransaction;
import de.evbenia.model.history.entities.transactions.RelateTransaction;
import de.evbenia.model.history.persistence.DataHistoryPersistor;
import de.evbenia.model.history.persistence.HistoryLogLoader;
import de.evbenia.model.history.persistence.HistoryLogSaver;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Extension of {@link UndoManager} for the model.
 * <p>
 * Model operations are recorded as history of changes on property level, using {@link HistoryEntry}s
 * in the properties of {@link TypedElement}s. The recorded changes can be evaluated with
 * {@link #collectOverallChanges()} and committed with {@link #commitChanges(List)}.
 */
public class ModelHistoryManager extends UndoManager implements IApplicationComponent {

  public static boolean captureHistory = false;

  private ModelKernelManager kMgr;

  // further component references
  private DataHistoryPersistor dPers;
  public HistoryLogSaver saver;
  // the creation transactions of newline transactions go on this stack;
  // they are prepended to the next committed populated transaction
  private Stack<CreateTransaction> newLineTransactions = new Stack<>();
  private boolean newLineStarted;
  /**
   * Queues the operations of each finished commit, undo or redo.
   * Queues null, if a commit did not result in a transaction.
   */
  public final QueueingTrigger<List<IChangeOperation>> commitNotifier = new QueueingTrigger<>();
  private boolean doRegisterEvents;

  @Override
  public String getId() {
    return "HistoryManager";
  }

  @Override
  public double getPriorityLevel() {
    return 3.2;
  }

  @Override
  public void initialize(Environment env) {
    // Without an environment nothing is wired, and even hookListeners is skipped.
    if (env == null) {
      return;
    }
    RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
    kMgr = (ModelKernelManager) env.getComponent("KernelManager");
    if (kMgr != null) {
      dPers = new DataHistoryPersistor(env);
    }
    if (pers != null) {
      pers.registerDataLoader(new HistoryLogLoader(dPers));
      pers.registerDataSaver(saver = new HistoryLogSaver(dPers, this));
      pers.registerInterimFileContributor(saver);
      // register once a session exists
      AccessControlObservables.hasSession.addListener(new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> o, Boolean w, Boolean hasSession) {
          // The listener removes itself, so the persistor is registered once, on the first
          // session.
          if (hasSession) {
            o.removeListener(this);
            pers.registerCRListener(dPers);
          }
        }
      });
      if (kMgr != null) {
        pers.dirty.put(kMgr.saver, saver.dirty());
      }
      // Events are registered only after loading has finished, so loading the model records no
      // history.
      pers.dataLoadingFinished.addListener(t -> doRegisterEvents = true);
    }
    hookListeners();
  }

  @Override
  public void start() {
    // empty
  }

  @Override
  public void dispose() {
    // empty
  }

  // ------------------------------------------------------------ Accessors

  public DataHistoryPersistor getDataHistoryPersistor() {
    return dPers;
  }

  TransactionalList<ITransaction> getRedoList() {
    return redoList;
  }

  // ---------------------------------------------------------- Main interface

  public CreateTransaction startCreateTransaction(boolean multiple) {
    CreateTransaction tr = new CreateTransaction(multiple);
    addTransaction(tr);
    return tr;
  }

  public DeleteTransaction startDeleteTransaction() {
    DeleteTransaction tr = new DeleteTransaction();
    addTransaction(tr);
    return tr;
  }

  public CutTransaction startCutTransaction() {
    CutTransaction tr = new CutTransaction();
    addTransaction(tr);
    return tr;
  }

  public CopyTransaction startCopyElementsTransaction(boolean deepCopy) {
    CopyTransaction tr = new CopyTransaction(deepCopy);
    addTransaction(tr);
    return tr;
  }

  public RelateTransaction startRelateTransaction() {
    RelateTransaction tr = new RelateTransaction();
    addTransaction(tr);
    return tr;
  }

  public IfTransaction startIfTransaction() {
    IfTransaction tr = new IfTransaction();
    addTransaction(tr);
    return tr;
  }

  public PropSetTransaction startPropSetTransaction(IFieldEntry entry, PropertyDefinition pd) {
    PropSetTransaction tr = new PropSetTransaction(entry, pd);
    addTransaction(tr);
    return tr;
  }

  public void startPasteTextTransaction() {
    PasteTextTransaction tr = new PasteTextTransaction();
    addTransaction(tr);
  }

  /**
   * Marks the start of a newline transaction, whose end is evaluated
   * by the next committed transactions.
   */
  public void startNewLineTransaction() {
    // Only a flag is set. The creation is held back when the next CreateTransaction commits.
    newLineStarted = true;
  }

  @Override
  public boolean commitTransaction() {
    ITransaction tr = getCurrentTransaction();
    // evaluate new line transactions
    if (newLineStarted) {
      // A newline that ends without a populated transaction is abandoned. The latest held-back
      // creation is popped and rolled back, and its events are queued so listeners see the revert.
      if (tr == null || !tr.isPopulated()) {
        newLineStarted = false;
        if (!newLineTransactions.isEmpty()) {
          // remove the transaction -> changes are rolled back
          CreateTransaction newLineTr = newLineTransactions.pop();
          List<IChangeOperation> events = new ArrayList<>();
          collectEvents(events, newLineTr);
          newLineTr.rollback();
          commitNotifier.queue(events);
        }
      } else if (tr instanceof CreateTransaction) {
        // removes this as a top transaction and pushes it on the creation stack
        removeTransaction();
        newLineTransactions.push((CreateTransaction) tr);
        return false;
      } else if (!newLineTransactions.isEmpty()) {
        // a pending creation is prepended to this transaction
        tr.getOperations().add(0, (IChangeOperation) newLineTransactions.pop());
        // The newline stays open only while more held-back creations remain.
        newLineStarted = !newLineTransactions.isEmpty();
      }
    }
    // default case
    if (super.commitTransaction()) {
      List<IChangeOperation> events = new ArrayList<>();
      // After a successful commit the committed transaction is the top transaction, so its events
      // are read only now.
      tr = getTopTransaction();
      collectEvents(events, tr);
      commitNotifier.queue(events);
      return true;
    } else {
      // Listeners waiting on every commit get null when nothing was committed, as the field doc
      // states.
      commitNotifier.queue(null);
      return false;
    }
  }

  /**
   * Rolls back a pending newline creation as well as the current transaction.
   */
  @Override
  public void rollbackCurrentTransaction() {
    List<IChangeOperation> events = new ArrayList<>();
    // handle touched newline transactions
    if (!newLineTransactions.isEmpty()) {
      // Only the most recent held-back creation is rolled back; older ones stay on the stack.
      CreateTransaction newLineTr = newLineTransactions.pop();
      collectEvents(events, newLineTr);
      newLineTr.rollback();
      commitNotifier.queue(events);
    }
    newLineStarted = false;
    super.rollbackCurrentTransaction();
  }

  /**
   * Calls super and sends the reverted operations to the commit notifier.
   *
   * @param count number of transactions to undo
   */
  @Override
  public void undo(int count) {
    List<IChangeOperation> events = new ArrayList<>();
    // Events are read before super.undo, while the transactions to undo are still the last ones in
    // the undo list. An index below 0 means count exceeded the list and is skipped.
    for (int i = 0; i < count; i++) {
      int ptr = undoList.size()-i-1;
      if (ptr >= 0) {
        ITransaction tr = undoList.get(ptr);
        collectEvents(events, tr);
      }
    }
    super.undo(count);
    commitNotifier.queue(events);
  }

  /**
   * Calls super and sends the redone operations to the commit notifier.
   *
   * @param count number of transactions to redo
   */
  @Override
  public void redo(int count) {
    // Events are read after super.redo, because only then are the redone transactions the last
    // ones in the undo list.
    super.redo(count);
    List<IChangeOperation> events = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      int ptr = undoList.size()-i-1;
      if (ptr >= 0) {
        ITransaction tr = undoList.get(ptr);
        collectEvents(events, tr);
      }
    }
    commitNotifier.queue(events);
  }

  // ---------------------------------------------------------- Core methods

  private void hookListeners() {
    // react to getting a valid license or losing it
    BindUtils.addAndRunListener(AccessControlObservables.regularLicense, (o,w,is) -> {
      // History capture follows the license state, and the flag is shared by all instances.
      captureHistory = (boolean) is;
    });
  }

  /**
   * Registers the creation of an element for history and change support.
   *
   * @param te the created element
   */
  public void addCreationEvent(TypedElement te) {
    if (doRegisterEvents) {
      addEvent(new CreationEvent(te));
    }
  }

  /**
   * Registers the deletion of an element for history and change support.
   *
   * @param te the deleted element
   */
  public void addDeletionEvent(TypedElement te) {
    if (doRegisterEvents) {
      addEvent(new DeletionEvent(te));
    }
  }

  /**
   * Records the change of a property value by putting a {@link HistoryEntry} in place of the value.
   * <p>
   * For list properties without orig, the value is an added entry: a neighbouring hidden history entry
   * holding the same value is reused, otherwise a new one is created, and a {@link RelationEvent} is registered.
   * In all other cases a {@link PropertyEvent} is registered.
   *
   * @param te the element
   * @param pd the property
   * @param value the new value
   * @param orig the old value
   * @param ref for lists: a reference entry to add the new entry before or after
   * @param after should the new entry be added after ref?
   */
  public void addPropertyChangedEvent(TypedElement te, PropertyDefinition pd, IFieldEntry value, IFieldEntry orig, IListEntry ref, boolean after) {
    if (!doRegisterEvents) {
      return;
    }
    HistoryEntry hEntry = null;
    if (pd.isToMany()) {
      List<IListEntry> list = ((PropertyList) te.getProperty(pd)).list;
      int pos = list.indexOf(value);
      // No orig means an addition. A hidden entry left by an earlier removal of the same value may
      // be revived instead of adding a new history entry.
      if (orig==null) { // entry addition
        // reunite a possible hidden entry with this value
        for (int i=pos+1;i<list.size();i++) {
          IListEntry entry = list.get(i);
          if (entry instanceof HistoryEntry && ((HistoryEntry)entry).hidden && !((HistoryEntry)entry).hiddenByUpdater) {
            if (((HistoryEntry)entry).current==value) {
              hEntry = (HistoryEntry) entry;
              break;
            }
          } else {
            break;
          }
        }
        if (hEntry==null) {
          for (int i=pos-1;i>=0;i--) {
            IListEntry entry = list.get(i);
            if (entry instanceof HistoryEntry && ((HistoryEntry)entry).hidden && !((HistoryEntry)entry).hiddenByUpdater) {
              if (((HistoryEntry)entry).current==value) {
                hEntry = (HistoryEntry) entry;
                break;
              }
            } else {
              break;
            }
          }
        }
        int hType = 24;
        if (hEntry!=null) {
          // The revived entry now stands for the value, so the plain value is dropped from the
          // list.
          hEntry.hidden = false; // no further need to remain hidden
          list.remove(value);
        } else {
          hEntry = new HistoryEntry(te, pd, null);
          boolean isHiddenRef = false;
          // A ref that is not visible is looked up as the current value of a history entry. The
          // new entry then goes right before it, or right after it when after is set.
          if (ref!=null && PropertyHandler.indexOf(list, ref)<0) { // ref is not visible in the list
            for (int i=0;i<list.size();i++) {
              IListEntry entry = list.get(i);
              if (entry instanceof HistoryEntry && ((HistoryEntry)entry).current==ref) {
                isHiddenRef = true;
                pos = i + (after?1:0);
                break;
              }
            }
          }
          if (isHiddenRef) { // linked to hidden history entry
            // The entry is inserted at the ref position first and then the plain value is removed.
            // The event type 23 marks this placement.
            list.add(pos, hEntry);
            list.remove(value);
            hType = 23;
          } else {
            // The value is replaced in place by its history entry.
            list.set(pos, hEntry);
          }
        }
        hEntry.current = value;
        RelationEvent hEvent = new RelationEvent(hType, hEntry);
        hEvent.related = hEntry.current;
        hEvent.after = after;
        addEvent(hEvent);
        te.markDirty();
        return;
      } else {
        // An orig that is already a history entry is reused, so repeated changes of one slot pile
        // up in one entry.
        list.set(pos, hEntry = orig instanceof HistoryEntry ? (HistoryEntry) orig : new HistoryEntry(te, pd, orig));
      }
    } else {
      te.setPropertyInternal(pd, (hEntry = orig instanceof HistoryEntry ? (HistoryEntry) orig : new HistoryEntry(te, pd, orig)));
    }
    PropertyEvent hEvent = new PropertyEvent(hEntry);
    // A hidden entry's current is a removed value, not the one being replaced, so it is not given
    // as the old value.
    if (!hEntry.hidden) {
      hEvent.oldValue = hEntry.current;
    }
    hEvent.newValue = value;
    // useOrig marks events whose old value is the entry's original. adaptEntry relies on this to
    // retype entry.orig.
    if (orig==hEntry.current) {
      hEvent.useOrig = true;
    }
    addEvent(hEvent);
    te.markDirty();
    // The new value is set only after the event has captured the old one. Any change makes the
    // entry visible and clears the updater flag.
    hEntry.current = value;
    hEntry.hidden = false;
    hEntry.hiddenByUpdater =  false;
  }

  /**
   * Records the removal of an entry from a property list or of the value of a non-list property.<br>
   * For lists, a history entry at the given position holding the removed entry is reused, otherwise a new one is inserted.
   * The history entry is hidden afterwards.
   *
   * @param first the element owning the property
   * @param pd the property
   * @param second the removed entry
   * @param pos the position of the removed entry in the list
   */
  public void addUnrelateEvent(TypedElement first, PropertyDefinition pd, IFieldEntry second, int pos) {
    if (!doRegisterEvents) {
      return;
    }
    HistoryEntry hEntry = null;
    if (pd.isToMany()) {
      List<IListEntry> list = ((PropertyList) first.getProperty(pd)).list;
      // A pos at or past the list end has no slot to reuse, so the entry is appended.
      IFieldEntry entry = pos<list.size()?list.get(pos):null;
      // try to reuse free history entry slot
      if (entry!=null && second.equals(getCurrentEntry(entry))) {
        hEntry = (HistoryEntry) entry;
      } else if (pos<list.size()) {
        // Inserting at pos keeps the removed entry's former position in the list.
        list.add(pos, hEntry = new HistoryEntry(first, pd, second));
      } else {
        list.add(hEntry = new HistoryEntry(first, pd, second));
      }
    } else {
      hEntry = second instanceof HistoryEntry ? (HistoryEntry) second : new HistoryEntry(first, pd, second);
      first.setPropertyInternal(pd, hEntry);
    }
    RelationEvent hEvent = new RelationEvent(26, hEntry);
    hEvent.related = hEntry.current;
    // The entry is hidden after related is read from it, and stays hidden until a matching re-add
    // revives it.
    hEntry.hidden = true;
    addEvent(hEvent);
    first.markDirty();
  }

  /**
   * If a newline transaction is active, records the setting of the property to the given default value.
   *
   * @param te the element that changed its value
   * @param pd the property
   * @param entry the new value
   * @return whether the entry was recorded
   */
  public boolean addDefaultEntry(TypedElement te, PropertyDefinition pd, IFieldEntry entry) {
    // Defaults are recorded only inside a newline, so the created line's defaults belong to its
    // history. Otherwise the caller must set the value itself.
    if (newLineStarted) {
      HistoryEntry hEntry = new HistoryEntry(te, pd, null);
      te.setPropertyInternal(pd, hEntry);
      PropertyEvent hEvent = new PropertyEvent(hEntry);
      hEvent.oldValue = hEntry.current;
      hEvent.newValue = entry;
      addEvent(hEvent);
      te.markDirty();
      hEntry.current = entry;
      return true;
    } else {
      return false;
    }
  }

  private IFieldEntry getCurrentEntry(IFieldEntry entry) {
    if (entry instanceof IEntryWrapper) {
      entry = ((IEntryWrapper)entry).getEntry();
    }
    if (entry instanceof TypedElement) {
      // A deleted element counts as no current entry.
      return !((TypedElement)entry).isDeleted() ? entry : null;
    }
    return entry;
  }

  // --------------------------------------------------------- Model kernel

  /**
   * Stops the registration of history events until {@link #rehookEventUpdateListeners()} is called.
   */
  public void unhookEventUpdateListeners() {
    doRegisterEvents = false;
  }

  /**
   * Resumes the registration of history events.
   */
  public void rehookEventUpdateListeners() {
    doRegisterEvents = true;
  }

  // -------------------------------------------------------- Operations

  @Override
  public void clearRedoList() {
    // The entries of all redo transactions are cleaned, because they can never be redone once the
    // list is cleared.
    List<AbstractHistoryEvent> events = new ArrayList<>();
    // collect all events, not just the ones of the top transaction...
    for (ITransaction tr : redoList) {
      events.addAll(((AbstractModelTransaction)tr).getEvents(PropertyEvent.class));
      events.addAll(((AbstractModelTransaction)tr).getEvents(RelationEvent.class));
    }
    for (AbstractHistoryEvent ev : events) {
      clearEvent(ev);
    }
    // Super clears the list only after cleaning, since the events are read from it.
    super.clearRedoList();
  }

  private void clearEvent(AbstractHistoryEvent ev) {
    if (ev==null || ev.history==null) {
      return;
    }
    TypedElement te = ev.history.te;
    PropertyDefinition pd = ev.history.pd;
    Object object = te.getProperty(pd);
    if (object==null) {
      return;
    }
    // remove the event; a clean history entry is replaced by its current value
    if (!pd.isToMany()) {
      // A single-valued property must still hold this very history entry; anything else is logged
      // and left alone.
      if (ev.history==object) { // current
        ev.history.removeEvent(ev);
        // A history entry with no events left is replaced by its plain current value.
        if (ev.history.isClean()) {
          te.setProperty(pd, PropertyHandler.getCurrentEntry(ev.history));
        }
      } else {
        Logger.logInternalError(this, "Error when clearing event: should be the same: "+ev.history+" "+object, null);
      }
    } else {
      List<IListEntry> list = ((PropertyList) object).list;
      int pos = list.indexOf(ev.history);
      if (pos<0) { // already removed
        return;
      }
      ev.history.removeEvent(ev);
      if (ev.history.isClean()) {
        // A clean hidden entry only stood for a removal, so it leaves the list. A visible one
        // falls back to its current value, and stays if that is null.
        if (ev.history.hidden) {
          list.remove(ev.history);
        } else {
          if (ev.history.current!=null) {
            list.set(pos, (IListEntry) ev.history.current);
          }
        }
      }
    }
  }

  /**
   * All recorded changes are evaluated to meaningful new, removed and modified elements and properties.
   */
  public List<ModelChangeItem> collectOverallChanges() {
    return new ChangeRecordEvaluator(this).findChanges();
  }

  /**
   * Collects the events of the given class from all transactions of the undo list.
   * For creation events, pending newline transactions are included and consumed.
   *
   * @param clazz the event class
   * @return the collected events
   */
  List<AbstractHistoryEvent> getAllEvents(Class<? extends AbstractHistoryEvent> clazz) {
    List<AbstractHistoryEvent> result = new ArrayList<>();
    // Asking for creation events also ends any open newline. The held-back creations are consumed,
    // so a second call no longer returns them.
    if (clazz==CreationEvent.class && !newLineTransactions.isEmpty()) {
      for (CreateTransaction tr : newLineTransactions) {
        result.addAll(tr.getEvents(clazz));
      }
      newLineTransactions.clear();
      newLineStarted = false;
    }
    for (ITransaction tr : undoList) {
      result.addAll(((AbstractModelTransaction)tr).getEvents(clazz));
    }
    return result;
  }

  /**
   * Commits the given changes and clears the undo list.
   *
   * @param changes the changes to commit
   */
  public void commitChanges(List<ModelChangeItem> changes) {
    ChangeRecordEvaluator.commitChanges(changes);
    // Committed changes are no longer undoable.
    clearUndoList();
  }

  /**
   * Retypes the {@link PropertyEvent}s of the given entry to the new type of its property definition.
   * <p> Default values and null are replaced by the adapted null value.
   *
   * @param entry the history entry
   * @param adapted the adapted current value
   * @param oldType the previous type
   */
  public void adaptEntry(HistoryEntry entry, IFieldEntry adapted, TypeDefinition oldType) {
    entry.current = adapted;
    // Every event of the entry is cast to PropertyEvent, so the entry must hold no other kind.
    for (AbstractHistoryEvent he : entry.events) {
      PropertyEvent pev = (PropertyEvent)he;
      IFieldEntry oldAdapted;
      // Null and default old values are both turned into the adapted null value.
      if (oldType.isDefaultValue(pev.oldValue) || pev.oldValue==null) {
        oldAdapted = entry.pd.adaptValue(null);
      } else {
        oldAdapted = entry.pd.adaptValue(pev.oldValue.getValue());
      }
      pev.oldValue = oldAdapted;
      if (pev.useOrig) {
        entry.orig = oldAdapted;
      }
      pev.newValue = adapted;
    }
  }

  // --------------------------------------------------------- Persistence

  /**
   * Forwards the deleted type to the data history persistor.
   *
   * @param td the deleted type
   */
  public void typeDeleted(TypeDefinition td) {
    dPers.typeDeleted(td);
  }

  /**
   * Forwards the deleted property to the data history persistor.
   *
   * @param pd the deleted property
   */
  public void propertyDeleted(PropertyDefinition pd) {
    dPers.propertyDeleted(pd);
  }

  /**
   * Forwards the type change of a property to the data history persistor.
   *
   * @param pd the property
   * @param oldType the previous type
   */
  public void propTypeChanged(PropertyDefinition pd, TypeDefinition oldType) {
    dPers.propTypeChanged(pd, oldType);
  }

}
