/*
 * Keeps an ordered list whose managed entries are hidden rather than dropped when removed, so they
 * can be shown again at their old place, and whose grouped edits reach listeners as one change.
 * Edits run through the doAdd/doSet/doRemove hooks into backingList. On each delivered change, the
 * constructor's listener moves the "new" placeholder back to the end, refreshes the allEntries
 * snapshot and updates the derived properties (emptiness, size, deleted set). Transactions are a
 * counter that other lists can follow through setObservedList. A hidden entry's place is kept in
 * deletedEntries and shifted on every later insert or remove, so that showing it again puts it
 * back where it was.
 */
package de.evbenia.core.bindings;

import de.evbenia.core.bindings.fxfix.ModifiableObservableListBase;
import de.evbenia.core.bindings.fxfix.NonIterableChange;
import de.evbenia.core.bindings.fxfix.SortHelper;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.commands.jobs.NewElementJob;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.IntegerExpression;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableSet;

//-------------------------------------------------------------------------
/**
 * Behaves like {@link ModifiableObservableListBase}, but with recursive transactions for consolidated events.
 *
 * Also handles hide/un-hide and {@link #newElement}.
 *
 * @param <E> The type of the elements in this list
 *
 */
public class TransactionalList<E> extends ModifiableObservableListBase<E> implements INewLineList<E>, RandomAccess {

	/**
	 * The real storage; the overrides below read it directly, and only the *BackingList helpers
	 * change it, so the empty binding is invalidated with each change.
	 */
	private final ArrayList<E> backingList = new ArrayList<E>();

	/**
	 * CTOR - adds listener.
	 */
	public TransactionalList() {
		// After each delivered change, this keeps the "new" element last, refreshes allEntries and
		// updates the properties built from the content.
		addListener(this.listener);
	}

	//-------------- transactions ------

	private final IntegerProperty changeLock = new SimpleIntegerProperty();

	/**
	 * True while the transaction counter is above zero; commitTransaction recomputes it from the
	 * counter.
	 */
	private boolean inTransaction;

	public boolean isInTransaction() {
		return inTransaction;
	}

	/**
	 * Swallows events from nested transactions so only one event is fired.
	 */
	public void startTransaction() {

		// Only the outermost start records emptiness, so that updateSupportingProperties can
		// compare the state before and after the whole transaction.
		if (this.changeLock.get() == 0) {
			this.oldEmpty = this.backingList.isEmpty();
		}

		// Changes to the deleted set during the transaction go into this copy and are applied to
		// deletedSet when the change is delivered.
		if (this.deletedSet != null) {
			this.tempDeletedSet.addAll(this.deletedSet);
		}

		this.inTransaction = true;

		beginChange();

		try {
			// The counter is a property so that lists following this one through setObservedList
			// see each level change.
			this.changeLock.set(this.changeLock.get() + 1);
		} catch (final NullPointerException e) {
			Logger.logInternalError(this, "Problem-Info: could not forward changeLock increase.", e);
		}

	}

	/**
	 * Each call must match an earlier startTransaction; the counter falls by one, and only the
	 * matching outermost commit leaves inTransaction false.
	 */
	public void commitTransaction() {

		try {
			this.changeLock.set(this.changeLock.get() - 1);
		} catch (final NullPointerException e) {
			Logger.logInternalError(this, "Problem-Info: could not forward changeLock decrease.", e);
		} finally {

			// The transaction is over when its change is delivered, so a listener bound while the
			// change is delivered (e.g. an explorer item for a section that just became visible)
			// copies the list instead of waiting for a change that has already passed.
			this.inTransaction = this.changeLock.get() > 0;
			endChange();
		}
	}

	// -- transaction forwarding

	private List<Object> observedList;

	/**
	 * Follows the chain of observed lists down to the last one set and returns it, or returns this
	 * list if none was set.
	 */
	public List<Object> getObservedList() {
		return this.observedList != null
				? this.observedList instanceof TransactionalList ? ((TransactionalList<Object>) this.observedList).getObservedList()
						: this.observedList : (List<Object>) this;
	}

	/**
	 * Brings this list's transaction level to that of the observed list: if that list goes from 0
	 * to 2 while this one is at 0, diff is 2 and two transactions are started, and a later drop to
	 * 0 commits two.
	 */
	InvalidationListener changeLockListener = o -> {

		final int diff = ((IntegerProperty) o).get() - this.changeLock.get();

		if (diff > 0) {
			for (int i = 0; i < diff; i++) {
				startTransaction();
			}
		} else {
			for (int i = 0; i < -diff; i++) {
				commitTransaction();
			}
		}
	};

	/**
	 * Only a TransactionalList passes on its transaction level; other lists are only stored for
	 * getObservedList.
	 */
	public void setObservedList(List<?> list) {

		this.observedList = (List<Object>) list;

		if (list instanceof TransactionalList) {
			((TransactionalList<Object>) list).changeLock.addListener(this.changeLockListener);
		}
	}

	//----------

	private BooleanBinding empty;
	private BooleanExpression notEmpty;
	/**
	 * Prevents a nested call from reading the binding again while it is being read.
	 */
	private boolean inLoop;

	/**
	 * The binding has no dependencies, so it only recomputes when invalidated, which the
	 * backing-list helpers do outside transactions and updateSupportingProperties does after one
	 * when emptiness differs from oldEmpty.
	 */
	@SuppressWarnings("null")
	public final BooleanExpression empty() {
		if (this.empty == null) {
			this.empty = Bindings.createBooleanBinding(() -> this.backingList.isEmpty(), new Observable[0]);
		}
		return this.empty;
	}

	/**
	 * During a transaction the binding may be stale, so the base class answer is used instead.
	 */
	@SuppressWarnings("boxing")
	@Override
	public boolean isEmpty() {
		if (this.empty != null && !this.inLoop && !isInTransaction()) {
			this.inLoop = true;
			final boolean is = this.empty.get();
			this.inLoop = false;
			return is;
		}
		return super.isEmpty();
	}

	public final BooleanExpression notEmpty() {
		if (this.notEmpty == null) {
			this.notEmpty = Bindings.isNotEmpty(this);
		}
		return this.notEmpty;
	}

	private ReadOnlyBooleanWrapper emptyExceptNew = null;
	private BooleanExpression hasRealEntries = null;

	/**
	 * Created lazily with the current value, then kept current by updateSupportingProperties after
	 * each delivered change.
	 */
	public BooleanExpression emptyExceptNew() {
		if (this.emptyExceptNew == null) {
			this.emptyExceptNew = new ReadOnlyBooleanWrapper(this, "empty", internalIsEmptyExceptNew()); //$NON-NLS-1$
		}
		return this.emptyExceptNew.getReadOnlyProperty();
	}

	public BooleanExpression hasRealEntries() {
		if (this.hasRealEntries == null) {
			this.hasRealEntries = emptyExceptNew().not();
		}
		return this.hasRealEntries;
	}

	/**
	 * Emptiness when the outermost transaction started; starts true to match a list created empty.
	 */
	private boolean oldEmpty = true;

	/**
	 * Update properties except for deleted entries.
	 */
	private void updateSupportingProperties() {

		if (this.empty != null && this.oldEmpty != this.backingList.isEmpty()) {
			this.empty.invalidate();
		}

		if (this.emptyExceptNew != null) {
			// Counts the new element out only if it sits at index 0, so [new] gives true and [a,
			// new] gives size 2, which is not 0, so false.
			this.emptyExceptNew.set(isEmpty() || size() - (get(0) == getNewElement() ? 1 : 0) == 0);
		}
		if (this.sizeProp != null) {
			this.sizeProp.set(size());
		}

		if (this.deletedSet != null) {

			// Makes deletedSet equal to the set built up during the transaction; retainAll
			// followed by addAll changes only the differing members, so observers see the net
			// difference rather than a clear and refill.
			this.deletedSet.retainAll(this.tempDeletedSet);
			this.deletedSet.addAll(this.tempDeletedSet);
			this.tempDeletedSet.clear();
		}
	}

	/**
	 * @return whether is empty discounting/ignoring a potential "new" entry.
	 */
	public boolean isEmptyExceptNew() {

		// The property is only updated on delivery, so inside a transaction the size is checked
		// directly.
		if (isInTransaction()) {
			return internalIsEmptyExceptNew();
		}

		return hasNew() ? emptyExceptNew().get() : isEmpty();
	}

	private boolean internalIsEmptyExceptNew() {
		// With a new element the list counts as empty below 2 entries, so [new] is empty; without
		// one, below 1.
		if (size() < (hasNew() ? 2 : 1)) {
			return true;
		}
		return false;
	}

	private ReadOnlyIntegerWrapper sizeProp = null;
	private MappingBooleanBinding dirty;
	public Function<E, BooleanExpression> entriesDirtyExtractor;

	public IntegerExpression sizeProperty() {
		if (this.sizeProp == null) {
			this.sizeProp = new ReadOnlyIntegerWrapper(this, "size", size()); //$NON-NLS-1$
		}
		return this.sizeProp.getReadOnlyProperty();
	}

	public BooleanExpression getDirty() {
		if (this.dirty == null) {
			this.dirty = new MappingBooleanBinding(this, "dirty", false);
		}
		return this.dirty;
	}

	/**
	 * Starts dirty tracking again from the current state: each real entry gets its expression from
	 * entriesDirtyExtractor, and the new element is left out.
	 */
	public BooleanExpression resetDirty() {

		getDirty();

		this.dirty.clear();

		if (this.entriesDirtyExtractor != null) {

			for (final E e : this) {
				if (e != this.newElement.get()) {
					this.dirty.put(e, this.entriesDirtyExtractor.apply(e));
				}
			}
		}

		return this.dirty;
	}

	//-----

	/** Current and original position of a hidden entry. */
	private class DWrapper {

		/**
		 * Index the entry would have if no entry were hidden; insertIndex is where it goes back in
		 * the visible list.
		 */
		int origIndex;
		int insertIndex;

		public DWrapper(int d) {
			this.insertIndex = d;
			this.origIndex = d;

			// Every hidden entry at or before the given index moves the original position one up:
			// with one hidden entry at insertIndex 1, hiding the entry at visible index 2 gives
			// origIndex 3.
			for (final DWrapper n : TransactionalList.this.deletedEntries.values()) {
				if (n.insertIndex <= this.insertIndex) {
					this.origIndex++;
				}
			}
		}
	}

	/**
	 * Keyed by entry; holds the positions of every entry that is hidden and not yet shown again.
	 */
	final Map<E, DWrapper> deletedEntries = new HashMap<>();
	private ObservableSet<E> deletedSet;

	private Set<E> tempDeletedSet;

	/**
	 * Reacts to an entry's hidden property, whose bean is the entry: hiding removes the entry from
	 * the list, and showing it again inserts it at its kept insertIndex.
	 */
	InvalidationListener hiddenListener = o -> {

		synchronized (TransactionalList.this) {

			final E e = (E) ((SimpleBooleanProperty) o).getBean();

			if (((SimpleBooleanProperty) o).get()) {

				final int pos = indexOf(e);

				if (pos >= 0) {

					// The wrapper must be stored before remove(pos), because remove(int) only
					// removes an entry for real once deletedEntries holds it; otherwise it would
					// try to hide it again.
					TransactionalList.this.deletedEntries.put(e, new DWrapper(pos));

					remove(pos);

					// Newly created managed entries are left out of the deleted set, since they
					// were never committed.
					if (this.deletedSet != null
							&& (!(e instanceof IManaged) || !((IManaged) e).isNewlyCreated())) {

						if (isInTransaction()) {
							this.tempDeletedSet.add(e);
						} else {
							this.deletedSet.add(e);
						}
					}
				}
			} else {
				final DWrapper pos = TransactionalList.this.deletedEntries.get(e);
				if (pos != null) {
					add(pos.insertIndex, e);
				}
			}
		}
	};

	private BooleanExpression hasDeletedEntries;

	public final BooleanExpression hasDeletedEntries() {
		if (this.hasDeletedEntries == null) {
			this.hasDeletedEntries = Bindings.isNotEmpty(getDeletedEntries());
		}
		return this.hasDeletedEntries;
	}

	/**
	 * Created lazily along with its transaction copy; until then no deletions are tracked in a
	 * set.
	 */
	public ObservableSet<E> getDeletedEntries() {
		if (this.deletedSet == null) {
			this.deletedSet = FXCollections.observableSet(new HashSet<>());

			this.tempDeletedSet = new HashSet<>();
		}
		return this.deletedSet;
	}

	public void clearChanges() {

		// Read first because each commitTransaction lowers the counter, so all open transactions
		// are closed.
		final int level = this.changeLock.get();

		for (int i = 0; i < level; i++) {
			commitTransaction();
		}

		// Hidden entries stop being watched and are forgotten, so they can no longer come back
		// through hiddenListener.
		for (final E removed : this.deletedEntries.keySet()) {
			if (removed instanceof IManaged) {
				((IManaged) removed).removeHiddenListener(this);
			}
		}
		this.deletedEntries.clear();

		if (this.deletedSet != null) {
			this.deletedSet.clear();
			this.tempDeletedSet.clear();
		}

		// The current entries are now treated as committed, which later lets a hide of them reach
		// the deleted set.
		for (final E e : this) {
			if (e instanceof IManaged) {
				((IManaged) e).setNewlyCreated(false);
			}
		}

		if (this.dirty != null) {
			this.dirty.clear();
		}
	}

	public void clearElementChanges(Object element) {

		this.deletedEntries.remove(element);

		if (this.deletedSet != null) {
			this.deletedSet.remove(element);
			this.tempDeletedSet.remove(element);
		}

		if (this.dirty != null) {
			this.dirty.remove(element);
		}
	}

	/**
	 * Visible and hidden entries together, in a HashSet, so order is lost and equal entries
	 * collapse into one.
	 */
	public Set<E> getAllEntries() {

		final Set<E> all = new HashSet<>(this);

		all.addAll(this.deletedEntries.keySet());

		return all;
	}

	/**
	 * @param o a hidden entry
	 * @return the position at which the hidden entry would be re-inserted.
	 */
	int getIndexOfDeleted(E o) {
		// o must be hidden; otherwise the lookup yields null and the field access throws
		// NullPointerException.
		return this.deletedEntries.get(o).insertIndex;
	}

	/**
	 * @param o a hidden entry
	 * @return the original position of the hidden entry.
	 */
	int getOrigIndexOfDeleted(E o) {
		return this.deletedEntries.get(o).origIndex;
	}

	// -------------- new element mgmt ------------

	/**
	 * @return whether a new element job exists.
	 */
	private boolean hasNew() {
		if (this.newElementJob != null) {
			return true;
		}
		return false;
	}

	private ObjectProperty<E> newElement = new SimpleObjectProperty<E>() {

		@SuppressWarnings("boxing")
		@Override
		public E get() {

			E element = super.get();

			// Created lazily on the first read once a creator is set.
			if (element == null && TransactionalList.this.newElementCreator != null) {

				final NewElementContext ctx = new NewElementContext(TransactionalList.this.newElementCreator);

				TransactionalList.this.newElementJob = (NewElementJob) NewElementJob.COMMAND.execute(ctx);

				if (TransactionalList.this.newElementMsg != null) {
					TransactionalList.this.newElementJob.setMsg(TransactionalList.this.newElementMsg);
				}

				final IManaged managedElement = TransactionalList.this.newElementJob.element;
				// The property is set before the list add below, because the add delivers a change
				// whose listener reads the new element again and would otherwise create a second
				// one.
				element = (E) managedElement;
				set(element);
				TransactionalList.this.add(element);
				managedElement.setIsNewListener(TransactionalList.this.isNewListener);
			}

			return element;
		}

		/**
		 * @see javafx.beans.property.ObjectPropertyBase#set(java.lang.Object)
		 */
		@Override
		public void set(E element) {

			// Clearing the placeholder marks the element that held it in the dirty mapping, since
			// it has become a real entry.
			if (element == null && TransactionalList.this.dirty != null) {
				final E usedElement = get();
				if (usedElement != null) {
					TransactionalList.this.dirty.put(usedElement, null);
				}
			}
			super.set(element);
		}
	};

	@Override
	public ObjectProperty<E> newElementProperty() {
		return this.newElement;
	}

	@Override
	public E getNewElement() {
		return this.newElement.get();
	}

	/**
	 * Runs when the new element stops being new: it informs addedListener, commits the creating
	 * job through the given manager if there is one, and then creates the next placeholder.
	 */
	private IManaged.IsNewListener isNewListener = mgr -> {

		if (this.addedListener != null) {
			this.addedListener.invalidated(this.newElement);
		}

		if (mgr != null) {
			mgr.addAndCommitTransaction(this.newElementJob);
		}

		this.newElement.set(null);

		// creates the next new element
		getNewElement();
	};

	/**
	 * When set, the listener does not overwrite allEntries; fillFromFilteredOrAll sets it while
	 * restoring.
	 */
	public boolean dontFill;

	/**
	 * Snapshot of the full content, kept so the list can be set back after being filtered; null
	 * when no snapshot exists.
	 */
	private List<E> allEntries;

	public void enableNewElement(Function<JobContext, IManaged> creator, II18nMsg msg) {
		this.newElementMsg = msg;
		enableNewElement(creator);
	}

	private II18nMsg newElementMsg;

	private NewElementJob newElementJob;

	public InvalidationListener addedListener;

	/** Context variant. Used to pass a creator method. */
	public static class NewElementContext extends JobContext {

		public Function<JobContext, IManaged> creator;

		public NewElementContext(Function<JobContext, IManaged> creator) {
			this.creator = creator;
		}
	}

	/**
	 * Enables the "new" element and creates it with the given creator.
	 *
	 * @param creator
	 */
	public void enableNewElement(Function<JobContext, IManaged> creator) {

		this.newElementCreator = creator;

		getNewElement();
	}

	/**
	 * A copy, so changes to it do not reach this list.
	 */
	public List<E> getElementsWithoutNew() {
		final List<E> list = new ArrayList<>(this);

		if (hasNew()) {
			list.remove(getNewElement());
		}

		return list;
	}

	private Function<JobContext, IManaged> newElementCreator;
	private ListChangeListener<E> listener = c -> {

		/*
		 *  Keeps the "new" entry at the end of the list.
		 */
		if (hasNew()) {
			// Searches from the end by identity, since the new element is usually last.
			final E ne = getNewElement();
			int index = size() - 1;
			while (index >= 0 && ne != get(index)) {
				--index;
			}

			if (isEmpty() || index != size() - 1) {

				if (index >= 0) {
					// doRemove and doAdd are used because remove(int) would hide a managed new
					// element instead of moving it.
					doRemove(index);
				}
				doAdd(size(), ne);
			}
		}

		// An existing snapshot follows every change unless a restore is running.
		if (!this.dontFill && this.allEntries != null) {
			fillAllEntries(false);
		}

		updateSupportingProperties();
	};

	private SortHelper helper;

	/**
	 * With onlyIfEmpty true an existing snapshot is kept; otherwise it is replaced by the current
	 * content.
	 */
	public synchronized void fillAllEntries(boolean onlyIfEmpty) {
		if (this.allEntries == null || !onlyIfEmpty) {
			this.allEntries = new ArrayList<>(this);
		}
	}

	public synchronized void fillFromFilteredOrAll() {
		final List<E> list = this.allEntries != null ? this.allEntries : null;
		if (list != null) {
			// Stops the listener from replacing the snapshot while setAll applies it; the snapshot
			// is then dropped.
			this.dontFill = true;
			setAll(list);
			this.dontFill = false;
			this.allEntries = null;
		}
	}

	@Override
	public E get(int index) {

		// Returns null outside 0 to size()-1 instead of throwing; setAll relies on this when i
		// runs past the end.
		return index >= 0 && index < size() ? this.backingList.get(index) : null;
	}

	@Override
	public int size() {
		return this.backingList.size();
	}

	@Override
	public void add(int index, E element) {
		// A managed entry marked deleted is not inserted again if it is hidden; its kept position
		// is moved to the requested index instead.
		if (element instanceof IManaged && ((IManaged) element).isDeleted()) {

			final DWrapper delPos = this.deletedEntries.get(element);
			// Both positions shift by the same amount: insertIndex 4 with index 2 gives diff -2,
			// so insertIndex becomes 2 and origIndex falls by 2.
			if (delPos != null) {
				final int diff = index - delPos.insertIndex;
				delPos.insertIndex += diff;
				delPos.origIndex += diff;
			}

			final boolean notInDeleted = delPos == null;
			((IManaged) element).setDeleted(false);

			if (notInDeleted) {
				super.add(index, element);
			}
		} else {
			super.add(index, element);
		}
	}

	@Override
	public boolean setAll(Collection<? extends E> col) {

		// Return value (aka changed) must be provided before the transaction
		final boolean changed = !CollectionsUtil.equals(this, col);
		// Earlier hides and dirty marks are discarded, then the list is changed in one transaction
		// to match col, keeping entries that are already in place.
		if (changed) {

			clearChanges();

			// Try to minimize changes based on positions in new list.

			startTransaction();

			int i = 0;

			boolean nextChecked = false;

			// An identity set of the col entries not yet placed; a current entry still in it is
			// needed later and is not removed.
			final Set<E> newElements = Collections.newSetFromMap(new IdentityHashMap<>());
			newElements.addAll(col);

			for (final E e : col) {

				while (true) {

					// Identity comparison; a match leaves the entry where it is.
					final E c = get(i);
					if (c == e) {
						nextChecked = false;
						break;
					}
					// A current entry that col no longer needs is removed (managed entries hidden)
					// and the same index is checked again; after a move or insert, nextChecked
					// stops further removals at following indexes until the next identity match.
					if (c != null && !nextChecked && !newElements.contains(c)) {
						remove(i);
						continue;
					}
					nextChecked = true;
					final int pos = indexOf(e, i);
					// pos is searched with equals from i onward, so a found entry lies behind i
					// and is moved up without a hide and re-add.
					if (pos > 0) {

						// Moves the element from pos to i without hiding it. perm holds the new
						// index for each old one. Example: i 1, pos 3 gives perm {2, 3, 1}.
						backingList.remove(pos);

						addToBackingList(i, e);

						final int[] perm = new int[pos - i + 1];

						perm[pos - i] = i;
						for (int j = i; j < pos; j++) {
							perm[j - i] = j + 1;
						}

						nextPermutation(i, pos + 1, perm);
						break;
					}
					add(i, e);
					break;
				}

				newElements.remove(e);
				++i;
			}

			/*
			 *  Remove all remaining original entries not contained in col.
			 */
			while (size() > i) {
				// Entries behind the last placed one are not in col and are removed one by one.
				remove(get(i));
			}

			commitTransaction();

		}

		return changed;
	}

	/**
	 * Hides managed entries instead of removing them.
	 *
	 * @see java.util.List#remove(int)
	 */
	@Override
	public E remove(int index) {
		// A managed entry that is not yet hidden is only marked hidden, and the removal is left to
		// hiddenListener, which records its position first; the entry is still returned.
		final E entry = get(index);
		if (entry instanceof IManaged && !this.deletedEntries.containsKey(entry)) {
			((IManaged) entry).addHiddenListener(this, this.hiddenListener);
			((IManaged) entry).setHidden(true, this);
			return entry;
		}
		return super.remove(index);
	}

	@Override
	public void clear() {

		// Without listeners no transaction is needed, as no event has to be grouped.
		if (hasListeners()) {
			startTransaction();
		}

		// Pops from the end but stops before the new element, so a placeholder survives clear().
		while (!isEmptyExceptNew()) {
			pop();
		}

		if (hasListeners()) {
			commitTransaction();
		}
	}

	@Override
	protected void doAdd(int index, E element) {

		// Moves the kept positions of hidden entries so they stay correct after the insert.
		if (index <= size()) {

			/*
			 *  Increase original position for all but re-added.
			 */
			final DWrapper deletedEntry = this.deletedEntries.get(element);
			final int currentUndoOrigIndex = deletedEntry != null ? deletedEntry.origIndex : -1;

			for (final DWrapper d : this.deletedEntries.values()) {
				// Only a fresh insert moves original positions; showing a hidden entry again puts
				// back an index that origIndex already counted.
				if (!this.deletedEntries.containsKey(element) && d.origIndex >= index) {
					++d.origIndex;
				}

				// For a fresh insert currentUndoOrigIndex is -1, so every hidden entry at or
				// behind index shifts. When hidden A (insert 2, orig 2) comes back at 2, hidden B
				// (insert 2, orig 3) moves to insert 3 and so stays behind A.
				if (d.insertIndex >= index && d.origIndex > currentUndoOrigIndex) {
					++d.insertIndex;
				}
			}
		}

		boolean compensates = false;
		if (element instanceof IManaged) {
			((IManaged) element).setDeleted(false);

			((IManaged) element).addHiddenListener(this, this.hiddenListener);

			// True when this add shows a hidden entry again, undoing its hide.
			compensates = this.deletedEntries.remove(element) != null;
			if (this.deletedSet != null) {
				if (isInTransaction()) {
					this.tempDeletedSet.remove(element);
				} else {
					this.deletedSet.remove(element);
				}
			}
		}

		if (this.dirty != null) {
			// Showing an entry again undoes the earlier dirty mark instead of adding a new one;
			// the new element is never marked.
			if (compensates && this.dirty.contains(element)) {
				this.dirty.remove(element);
			} else if (element != this.newElement.get()) {
				this.dirty.put(element, null);
			}
		}

		addToBackingList(index, element);
	}

	@Override
	protected E doSet(int index, E element) {

		// The replaced entry stops being watched for hides, and the new entry starts being
		// watched.
		final E removed = setInBackingList(index, element);

		if (removed instanceof IManaged) {
			((IManaged) removed).removeHiddenListener(this);
		}

		if (this.dirty != null) {
			this.dirty.put(element, null);
			if (removed != null) {
				this.dirty.remove(removed);
			}
		}

		if (element instanceof IManaged) {
			((IManaged) element).addHiddenListener(this, this.hiddenListener);
		}

		return removed;
	}

	@Override
	protected E doRemove(int index) {
		// Hidden entries behind the removed index move one down; an entry at exactly that index
		// keeps it, since it now goes in the gap.
		final E removed = removeFromBackingList(index);

		/*
		 *  Decrease insertion index for all hidden entries behind the removed one.
		 */
		for (final DWrapper d : this.deletedEntries.values()) {
			if (d.insertIndex > index) {
				--d.insertIndex;
			}
		}

		if (this.dirty != null) {
			// An entry with a dirty key but no extractor was added after the last reset, so
			// removing it undoes that add; any other entry is marked dirty.
			if (this.dirty.getKeys().contains(removed) && !this.dirty.hasExtractor(removed)) {
				this.dirty.remove(removed);
			} else {
				this.dirty.put(removed, null);
			}
		}

		return removed;
	}

	private void addToBackingList(int index, E element) {
		this.backingList.add(index, element);
		// Inside a transaction the binding is invalidated once, in updateSupportingProperties, and
		// only if emptiness changed.
		if (this.empty != null && !isInTransaction()) {
			this.empty.invalidate();
		}
	}

	private E setInBackingList(int index, E element) {
		final E removed = this.backingList.set(index, element);
		if (this.empty != null && !isInTransaction()) {
			this.empty.invalidate();
		}
		return removed;
	}

	private E removeFromBackingList(int index) {
		final E removed = this.backingList.remove(index);
		if (this.empty != null && !isInTransaction()) {
			this.empty.invalidate();
		}
		return removed;
	}

	public synchronized E peek() {

		// Last real entry: with a new element and size 3 this is index 1; without one, index
		// size()-1; null when nothing but the new element is present.
		return !isEmptyExceptNew() ? get(size() - (hasNew() ? 2 : 1)) : null;
	}

	public E pop() {

		return !isEmptyExceptNew() ? remove(size() - (hasNew() ? 2 : 1)) : null;
	}

	@Override
	public int indexOf(Object o) {
		return this.backingList.indexOf(o);
	}

	/**
	 * Compares with o.equals, so o must not be null.
	 */
	private int indexOf(Object o, int i) {
		while (i < size()) {
			if (o.equals(this.backingList.get(i))) {
				return i;
			}
			++i;
		}
		return -1;
	}

	@Override
	public int lastIndexOf(Object o) {
		return this.backingList.lastIndexOf(o);
	}

	@Override
	public boolean contains(Object o) {
		return this.backingList.contains(o);
	}

	@Override
	public void remove(int from, int to) {
		// Wraps the range removal so listeners get it as one change.
		beginChange();

		removeRange(from, to);

		endChange();
	}

	@Override
	public void sort(Comparator<? super E> comparator) {
		if (this.backingList.isEmpty()) {
			return;
		}

		// SortHelper works on backingList directly, and its permutation is fired as one change
		// covering the whole list.
		final int[] perm = getSortHelper().sort(this.backingList, comparator);
		fireChange(new NonIterableChange.SimplePermutationChange<>(0, size(), perm, this));
	}

	private SortHelper getSortHelper() {
		if (this.helper == null) {
			this.helper = new SortHelper();
		}
		return this.helper;
	}

	@Override
	public boolean equals(Object o) {
		// Lists are equal only when they are the same instance, so two lists with equal content
		// are not equal.
		if (o == this) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Based on a field that is set once per instance, so the hash stays the same as content
		// changes, which matches the identity-based equals.
		return this.hiddenListener.hashCode();
	}
}
