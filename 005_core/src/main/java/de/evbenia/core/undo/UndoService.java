package de.evbenia.core.undo;

import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.services.IApplicationService;
import de.evbenia.core.utils.InternalError;

import java.util.Stack;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;

public class UndoService implements IApplicationService {

	private static UndoService singleton = null;

	public Stack<UndoManager> undoMgrs = new Stack<>();

	public final MappingBooleanBinding hasUndoEvents = new MappingBooleanBinding(this, "hasUndoEvents", false);

	public final MappingBooleanBinding hasRedoEvents = new MappingBooleanBinding(this, "hasRedoEvents", false);

	/**
	 * Private and only ever set to false here, so once saving is disallowed, dirty stays false.
	 */
	private final ReadOnlyBooleanWrapper canSave = new ReadOnlyBooleanWrapper(this, "canSave", true);

	public final BooleanExpression canSaveProperty() {
		return canSave.getReadOnlyProperty();
	}

	public final BooleanProperty saversDirty = new SimpleBooleanProperty(this, "saversDirty", false);

	public final BooleanExpression dirty = saversDirty.and(canSave);

	private boolean running;

	/**
	 * A direct new registers itself as the singleton, and a second instance throws even if
	 * getDefault created the first.
	 */
	public UndoService() {
		if (singleton != null)
			throw new InternalError("try to create more than one UndoService instances in one VM");
		singleton = this;
	}

	public static synchronized UndoService getDefault() {
		if (singleton == null) {
			singleton = new UndoService();
		}
		return singleton;
	}

	public static IApplicationService provider() {
		return getDefault();
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isMandatory() {
		return true;
	}

	/**
	 * @param mgr the {@link UndoManager} to put on top of the stack
	 */
	public void registerUndoManager(UndoManager mgr) {
		// Removing before pushing moves the manager to the top without duplicating it. The
		// bindings are keyed by manager so that unregister can drop them.
		synchronized (undoMgrs) {
			undoMgrs.remove(mgr);
			undoMgrs.push(mgr);
			hasUndoEvents.put(mgr, mgr.undoList.notEmpty());
			hasRedoEvents.put(mgr, mgr.redoList.notEmpty());
		}
	}

	/**
	 * @param mgr the {@link UndoManager} to remove
	 */
	public void unregisterUndoManager(UndoManager mgr) {
		synchronized (undoMgrs) {
			if (undoMgrs.contains(mgr)) {
				undoMgrs.remove(mgr);
				hasUndoEvents.remove(mgr);
				hasRedoEvents.remove(mgr);
			}
		}
	}

	/**
	 * @param topMgr the {@link UndoManager} whose undo list changed
	 */
	public void undoListChanged(UndoManager topMgr) {
		// Only registered managers are moved, so a change in an unregistered manager does not
		// re-register it.
		synchronized (undoMgrs) {
			if (undoMgrs.contains(topMgr)) {
				/*
				 * make sure, that last used UndoManagers are on top of the stack
				 */
				undoMgrs.remove(topMgr);
				undoMgrs.push(topMgr);
			}
		}
	}

	public boolean canSave() {
		return canSave.get();
	}

	/**
	 * Disallows saving, for such situations, when the application is left in an
	 * inconsistent state.
	 */
	public void disallowSave() {
		canSave.set(false);
	}

	/**
	 * Undoes the given count of transactions of the given manager, unless an
	 * undo or redo chain is already running.
	 * 
	 * @param mgr  the {@link UndoManager} to use
	 * @param size count of atomar undo commands to process
	 */
	public void chainUndo(UndoManager mgr, int size) {
		// The flag is tested and set under the lock, so only one undo or redo chain runs. A nested
		// call, for example from inside an operation, returns without doing anything.
		synchronized (this) {
			if (running) /*
							 * an undo or redo chain is already in progress
							 */
				return;
			else
				running = true;
		}
		try {
			mgr.undo(size);
		} finally {
			synchronized (this) {
				running = false;
			}
		}
	}

	/**
	 * @param mgr  the {@link UndoManager} to use
	 * @param size count of atomar redo commands to process
	 */
	public void chainRedo(UndoManager mgr, int size) {
		synchronized (this) {
			if (running) /*
							 * an undo or redo chain is already in progress
							 */
				return;
			else
				running = true;
		}
		try {
			mgr.redo(size);
		} finally {
			synchronized (this) {
				running = false;
			}
		}
	}

	/**
	 * Returns <code>true</code>, when the calling method isn't belonging to
	 * redo/undo process, judged by the method names of two stack frames near
	 * the bottom of the current thread's stack.
	 */
	public static boolean notInUndo() {
		StackTraceElement[] array = Thread.currentThread().getStackTrace();
		// Checks two frames counted from the bottom of the stack: with 10 frames, these are
		// indices 4 and 3. Stacks of six frames or fewer return true. Only method names are
		// compared, so any method named undo or redo matches, whatever its class.
		int i = array.length - 6;
		for (int j = 0; i > 0 && j < 2; i--, j++) {
			String m = array[i].getMethodName();
			if ("undo".equals(m) || "redo".equals(m)) {
				return false;
			}
		}
		return true;
	}
}
