package de.evbenia.core.facades;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.ChangeTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Base implementation of {@link IManaged}.
 */
public abstract class ManagedElement implements IManaged {

	/**
	 * In addition to the creation of a new element in the GUI of EVBENIA the relation triggers the usage.
	 */
	public ChangeTrigger<Void> usedTrigger = new ChangeTrigger<>();

	/**
	 * If set to a none null value this means the element is created by some, e.g. menu and has not been actually used,
	 * yet.
	 */
	private IsNewListener isNewListener;

	/**
	 * Whether the element has been newly created.
	 */
	private boolean newlyCreated;

	@Override
	public void setIsNewListener(IsNewListener includedListener) {
		isNewListener = includedListener;
	}

	/**
	 * If set to a none null value this means the element is created by some, e.g. menu and has not been actually used,
	 * yet. Elements created in the EVBENIA infrastructure for purpose of initialisation should be set to null.
	 *
	 * @return true if listener attached
	 */
	@Override
	public boolean isNew() {
		// Newness depends only on the listener. It is independent of newlyCreated.
		return isNewListener != null;
	}

	/**
	 * To be called on interaction of this element in the GUI. Notifies the creator encapsulating it's actual creation
	 * for the undo (and redo) operations, if this element is considered new. Else this simply causes a no operation.
	 */
	@Override
	public boolean use(UndoManager undoMgr) {
		// The listener is used before it is cleared, so the undo entry is recorded first. Clearing
		// it makes every later call return false and keeps usedTrigger from firing twice.
		if (this.isNew()) {
			isNewListener.use(undoMgr);
			usedTrigger.changed(true);
			isNewListener = null;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setNewlyCreated(boolean flag) {
		this.newlyCreated = flag;
	}

	@Override
	public boolean isNewlyCreated() {
		return newlyCreated;
	}

	/**
	 * Property indicating whether the object is deleted.
	 */
	private final ReadOnlyBooleanWrapper deleted = new ReadOnlyBooleanWrapper(this, "deleted");

	/**
	 * Hidden state passed to the hidden listeners.
	 */
	private final BooleanProperty hidden = new SimpleBooleanProperty(this, null);

	/**
	 * Hidden listeners per transactional list containing this element.
	 */
	protected Map<TransactionalList<?>, InvalidationListener> hiddenListeners =
			new HashMap<>();

	@Override
	public BooleanExpression deletedProp() {
		return deleted.getReadOnlyProperty();
	}

	@Override
	public boolean isDeleted() {
		return deleted.get();
	}

	@Override
	public void setDeleted(boolean flag) {
		// Hidden listeners are notified only on an actual state change.
		if (isDeleted() != flag) {
			deleted.set(flag);
			// The key set is copied because a listener invoked from setHidden may add or remove
			// hidden listeners.
			for (final TransactionalList<?> list : new ArrayList<>(hiddenListeners.keySet())) {
				setHidden(flag, list);
			}
		}
	}

	@Override
	public void setHidden(boolean value, TransactionalList<?> list) {
		// This proceeds only when hiding an element that is still in the list, or unhiding one
		// that is not in it. Example: value true with the element contained gives notContained
		// false, so the listener runs. Any other combination does nothing.
		final boolean notContained = !list.contains(this);
		if (value != notContained) {
			// One property is shared by all lists and set before the listener reads it.
			hidden.set(value);
			final InvalidationListener listener = hiddenListeners.get(list);
			if (listener != null) {
				listener.invalidated(hidden);
			} else {
				// A missing listener is logged instead of thrown, so deletion continues for the
				// other lists.
				Logger.logInternalError(this, "Internal error: no hiddenListener found for a TransactionalList",
						new NullPointerException());
			}
		}
	}

	@Override
	public void addHiddenListener(TransactionalList<?> list, InvalidationListener listener) {
		hiddenListeners.put(list, listener);
	}

	@Override
	public void removeHiddenListener(TransactionalList<?> list) {
		hiddenListeners.remove(list);
	}

	@Override
	public void resetDirty() {
		// Pending changes are cleared in each list before the listeners are dropped. After this,
		// setDeleted no longer reaches those lists.
		for (TransactionalList<?> list : hiddenListeners.keySet()) {
			list.clearElementChanges(this);
		}
		hiddenListeners.clear();
	}

}
