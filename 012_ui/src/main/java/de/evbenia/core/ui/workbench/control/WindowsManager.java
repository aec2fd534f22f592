package de.evbenia.core.ui.workbench.control;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.I18NKeys;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.ChangeTrigger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

/**
 * Global control of all opened {@link WorkbenchWindow}.
 * Typical calls are {@link #getDefault()} for retrieving the singleton,
 * {@link #openWindow(WorkbenchWindow)} for opening a window,
 * {@link #doCloseWindow(WorkbenchWindow)} for closing a window.
 */
public class WindowsManager {

	/**
	 * Created lazily by the synchronized getDefault, so only one instance is made.
	 */
	private static WindowsManager singleton;

	/**
	 * Keys compare by text only. Registering a second window with the same key text replaces the
	 * first entry.
	 */
	private final Map<WindowKey, WorkbenchWindow> windows = new HashMap<>();
	public WorkbenchWindow mainWindow;

	private WindowsManager() {
	}

	/**
	 * Gets the default manager.
	 */
	public static synchronized WindowsManager getDefault() {
		if (singleton == null) singleton = new WindowsManager();
		return singleton;
	}

	/**
	 * Opens window and sets the triggers for reopening automatically.
	 * @param window
	 * @param triggers
	 */
	public void openWindow(WorkbenchWindow window, ReopenTriggers triggers) {
		openWindow(window);
		if (triggers != null) addReopenTriggers(window, triggers);
	}

	/**
	 * Open the given window relative to the main window (if any).
	 * @param window window to open
	 */
	public void openWindow(WorkbenchWindow window) {
		openWindow(window, (WorkbenchWindow) null);
	}

	/**
	 * Opens the given window at the correct position to the given parent location
	 * @param window
	 * @param parent
	 */
	public void openWindow(WorkbenchWindow window, WorkbenchWindow parent) {
		openStage(window, parent, null);
	}

	/** Opens the given window at the correct position regarding the given anchor */
	public void openWindow(WorkbenchWindow window, Node anchor) {
		openStage(window, null, anchor);
	}

	/**
	 * Opens window and sets the triggers for reopening automatically.
	 * @param window
	 * @param anchor
	 * @param triggers
	 */
	public void openWindow(WorkbenchWindow window, Node anchor, ReopenTriggers triggers) {
		openStage(window, null, anchor);
		if (triggers != null) addReopenTriggers(window, triggers);
	}

	private void openStage(WorkbenchWindow window, WorkbenchWindow parent, Node anchor) {
		if (window == null) {
			throw new de.evbenia.core.utils.InternalError("Cannot open: No window provided.");
		}
		// Registered before opening, so the failure path below must unregister it again.
		registerWindow(window);
		WorkbenchWindow owner;
		// Falls back to mainWindow when no usable parent is given. The owner may still be null.
		if (parent != null && !parent.isDisposed()) owner = parent;
		else owner = mainWindow;
		try {
			// The owner is only set without an anchor. With an anchor, the anchor determines the
			// position.
			if (anchor == null && owner != null) window.setParentWindow(owner);
			window.open(null, anchor);
		} catch (Exception e) {
			// Simply dispose the window.
			window.doClose();
			disposeWindow(window);
			// Tell the user that the window could not be opened.
			Logger.logError(new CompositeProblemException(this,
					new I18NMessage(I18NKeys.cannotOpenWindow, new Object[]{window.getClass().getSimpleName()}), true, e));
		}
	}

	/** Closes the given window and removes it from the global list. */
	public void doCloseWindow(WorkbenchWindow window) {
		// A disposed window returns here before its key is removed.
		if (window.isDisposed()) return;
		windows.remove(window.getKey());
		window.doClose();
	}

	/**
	 * gets the windows that was registered with the given key.
	 * @param key
	 */
	public WorkbenchWindow getWindow(WindowKey key) {
		return windows.get(key);
	}

	/**
	 * Registers the window at the global list of windows.
	 * typically called when window is opened.
	 * @param window
	 */
	public void registerWindow(WorkbenchWindow window) {
		if (window != null) windows.put(window.getKey(), window);
	}

	/**
	 * Gets all registered windows. This always includes the main window.
	 */
	public List<WorkbenchWindow> getAllWindows() {
		List<WorkbenchWindow> list = new LinkedList<>();
		// mainWindow is added even when null. If it is also registered, it appears twice.
		list.add(mainWindow);
		list.addAll(windows.values());
		return list;
	}

	/**
	 * Removes the given window from the registered windows.
	 * Should <b>never</b> be called on #mainWindow.
	 * @param window
	 */
	public void disposeWindow(WorkbenchWindow window) {
		// Removes by key text, so any window with an equal key is dropped.
		windows.remove(window.getKey());
	}

	/**
	 * Sets the conditions for automatically closing and reopening the given dialog.
	 * E.g. if the last configuration is closed, the dialog should go away
	 * or when the last active area has been closed, the dialog should go away.
	 * @param dialog
	 * @param triggers
	 */
	private void addReopenTriggers(WorkbenchWindow dialog, ReopenTriggers triggers) {
		// The closer attaches itself to the listeners in its constructor. Nothing here keeps a
		// reference to it.
		new DialogCloser(dialog, triggers);
	}

	public static class ReopenTriggers {

		/** The active area higher up in the hierarchy. */
		public ObjectProperty<IActivatable> activeAreaProperty;
		/** If this property is false, the dialog should go away. */
		public BooleanExpression configOpened;

		/**
		 * When false, the dialog is never scheduled to reopen, and hiding it removes all
		 * listeners.
		 */
		public boolean reopen = true;
	}

	/**
	 * Schedules the dialog to hide or reopen as the reference area or the config state change,
	 * until removeCloseListeners detaches it.
	 */
	private static class DialogCloser implements ChangeListener<Boolean> {

		private WorkbenchWindow dialog;
		private ReopenTriggers triggers;
		private IActivatable refArea;

		// Listeners.
		ChangeTrigger.Listener<Void> areaListener = v -> removeCloseListeners();
		/**
		 * Kept in fields so the same listener instances can be passed to removeListener later.
		 */
		private ChangeListener<IActivatable> refAreaChangedListener =
				(observable, oldArea, newArea) -> onActiveAreaChanged(observable, oldArea, newArea);
		private ChangeListener<Boolean> configClosedListener =
				(observable, oldValue, newValue) -> onConfigChanged(observable, oldValue, newValue);

		public DialogCloser(WorkbenchWindow dialog, ReopenTriggers triggers) {
			this.dialog = dialog;
			this.triggers = triggers;

			// Listen to the main dialog.
			dialog.addShowingListener(this);
			// Listen to the active area...
			if (triggers.activeAreaProperty != null) {
				// ... for changed areas (from null to an active area or reverse) ...
				refArea = triggers.activeAreaProperty.get();
				// The property must hold a non-null area when the closer is created, because a
				// close listener is registered on that area.
				triggers.activeAreaProperty.addListener(refAreaChangedListener);
				// removeCloseListeners removes this area from activeAreas again.
				if (triggers.reopen) dialog.activeAreas.add(refArea);
				// ... and for closings.
				refArea.getCloseTrigger(true).addListener(areaListener);
			}
			// Listen to the active config.
			if (triggers.configOpened != null) triggers.configOpened.addListener(configClosedListener);
		}

		/**
		 * Called when the showing state of the main dialog changes.
		 */
		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean showing) {
			// Identity comparison with the area captured at construction.
			boolean isActive = triggers.activeAreaProperty != null && refArea == triggers.activeAreaProperty.get();
			// Remove the listeners once the dialog is hidden while its area is active or no reopening is wanted.
			if (!showing && (isActive || !triggers.reopen)) removeCloseListeners();
		}

		private void removeCloseListeners() {
			dialog.removeShowingListener(this);
			if (refArea != null) {
				dialog.activeAreas.remove(refArea);
				// This may yield null, and a null trigger is skipped.
				ChangeTrigger<Void> trigger = refArea.getCloseTrigger(false);
				if (trigger != null) trigger.removeListener(areaListener);
			}
			if (triggers.activeAreaProperty != null) triggers.activeAreaProperty.removeListener(refAreaChangedListener);
			if (triggers.configOpened != null) triggers.configOpened.removeListener(configClosedListener);
		}

		private void onActiveAreaChanged(ObservableValue observable, IActivatable oldArea, IActivatable newArea) {
			// Hides the dialog when the reference area stops being active and the new area is not
			// one of the dialog's own active areas.
			if (oldArea == refArea && !dialog.isDisposed() && (newArea == null || !dialog.activeAreas.contains(newArea))) {
				dialog.schedule(refArea, false);
			}
			// Reopen when the reference area becomes active again.
			if (triggers.reopen && newArea == refArea && (triggers.configOpened == null || triggers.configOpened.get())) {
				// Reopens only if no config condition is given or the config is still open.
				dialog.schedule(refArea, true);
			}
		}

		private void onConfigChanged(ObservableValue observable, Boolean oldValue, Boolean showing) {
			// Closing the config hides the dialog regardless of reopen. refArea is null when no
			// active area property was given.
			if (!showing) dialog.schedule(refArea, false);
			else if (!dialog.isVisible() && triggers.reopen) dialog.schedule(refArea, true);
		}
	}
}
