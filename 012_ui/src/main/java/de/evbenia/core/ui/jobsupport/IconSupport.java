package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.menu.view.ContextListMenu;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.core.utils.ChangeTrigger;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;

/**
 * Connects a control to a MenuEntry: id, tooltip, enabled and visible state, toggle pseudo-classes
 * and the click or popup behaviour.
 */
public class IconSupport {

	private Control icon;
	private MenuEntry entry;
	
	private boolean updateOnOpening;
	
	private ChangeListener<Boolean> subEntriesListener = new ChangeListener<Boolean>() {
		// Remembers the last value so prepareAction only runs again when hasSubEntries actually
		// flips. It starts at false, so an initial false does nothing.
		private boolean old;
		
		@Override
		public void changed(ObservableValue<? extends Boolean> o, Boolean was, Boolean is) {
			if (is.booleanValue() != old) {
				old = is;
				prepareAction();
			}
		}
	};
	
	/**
	 * A provider fills its entries anew for every context (e.g. a context menu opened on another
	 * line), so the single sub entry that the icon runs and shows follows them.
	 */
	private final ListChangeListener<MenuEntry> subEntryListListener = c -> FXRunner.runLater(() -> {
		if (entry.hasSubEntries())
			prepareAction();
	});
	
	private final ChangeListener<Boolean> selectionListener = (sel, w1, isSelected) -> {
		icon.pseudoClassStateChanged(PseudoClass.getPseudoClass("pressed"), isSelected);
	};
	
	/**
	 * On release the control drops the "pressed" pseudo-class. It is set again while the entry is
	 * selected, or when the entry opens a menu without an arrow.
	 */
	private final ChangeListener<Boolean> pressedListener = (o, w, is) -> {
		if (!is && (entry.selectedEnabled.get() || entry.hasSubEntries() && !entry.withArrow))
			icon.pseudoClassStateChanged(PseudoClass.getPseudoClass("pressed"), true);
	};
		
	private final ChangeListener<Boolean> togglableListener = (tog, w0, isTogglable) -> {
		if (isTogglable) {
			BindUtils.addAndRunListener(entry.selectedEnabled, selectionListener);
			BindUtils.addAndRunListener(icon.pressedProperty(), pressedListener);
		}
		else {
			entry.selectedEnabled.removeListener(selectionListener);
			icon.pressedProperty().removeListener(pressedListener);
			icon.pseudoClassStateChanged(PseudoClass.getPseudoClass("pressed"), false);
		}
	};
	
	private final ChangeListener<Boolean> toggledListener = (o, was,is) -> 
		icon.pseudoClassStateChanged(PseudoClass.getPseudoClass("toggled"), is);

	private ContextListMenu popup; // context menu (shown at the icon)
	private InvalidationListener refresher;
	private Side popupSide = Side.RIGHT;
		
	public final ChangeTrigger<Void> hideTrigger = new ChangeTrigger<>();
	
	public IconSupport(Control icon, MenuEntry entry, boolean updateOnOpening) {
		this.icon = icon;
		this.entry = entry;
		this.updateOnOpening = updateOnOpening;
	}
	
	public void connect() {
		icon.setId(entry.id);
		icon.getProperties().put(MenuEntry.class, entry);
		// The context must be set before prepareAction runs, because show later hands it to sub
		// entries.
		entry.setContext(JobContextProvider.createContext(entry,icon));
		BindUtils.addAndRunListener(entry.toggleable, togglableListener);
		BindUtils.addAndRunListener(entry.toggled, toggledListener);
		boolean isIcon = false;
		// Any style class containing "icon" marks the control as an icon, which always gets a
		// tooltip.
		for (String cls : icon.getStyleClass())
			if (cls.contains("icon")) {
				isIcon = true;
				break;
			}
		if (!(icon instanceof ButtonBase) || isIcon)
			icon.setTooltip(EditSupport.createTooltip(entry.label()));
		if (isIcon && entry.isDynamicSubEntryProvider() && !entry.withArrow) {
			BindUtils.addAndRunListener(entry.hasSubEntries, subEntriesListener);
			entry.getSubEntries().addListener(subEntryListListener);
		} else
			prepareAction();
		if (updateOnOpening && entry.isDynamicSubEntryProvider()
				&& (!entry.withArrow || entry.getCommand().getCommand() instanceof WindowDependentCommandType)) {
			// Nothing opens an icon of a bar before it is enabled, so its sub entries follow its
			// context and the active elements, as a menu's do when it opens; on the FX thread, as
			// the jobs that run the entries (e.g. Ctrl+N) fill the same entries there. An icon with
			// an arrow runs its command itself and fills its list when the arrow opens it, but one
			// for the active area's elements (New, Copy, Cut, Link, Delete) is enabled only with
			// entries, so it follows them too; the undo icon is enabled by the undo steps.
			refresher = o -> FXRunner.runLater(() -> entry.updateSubEntries());
			entry.getContext().enabled.addListener(refresher);
			GeneralUIObservables.activeElements.addListener(refresher);
		}
		// Binding managed as well as visible makes a disabled entry take no layout space.
		if (entry.hideIfDisabled) {
			icon.managedProperty().bind(entry.enabled);
			icon.visibleProperty().bind(entry.enabled);
		}
		else
			icon.disableProperty().bind(entry.enabled.not());
		if (entry.isShortTerm) {
			// The first callback only arms the listener. Cleanup runs once the context later
			// becomes null. The sub entries stay: a dynamic entry's provider is its command's, so
			// the main menu and the icon bar show them too, and their icons are enabled only with
			// entries.
			BindUtils.addAndRunListener(entry.context, new ChangeListener<JobContext>() {
				private boolean remove;
				@Override
				public void changed(ObservableValue<? extends JobContext> o, JobContext was, JobContext ctx) {
					if (ctx == null && remove) {
						o.removeListener(this);
						entry.hasSubEntries.removeListener(subEntriesListener);
						entry.getSubEntries().removeListener(subEntryListListener);
						if (refresher != null)
							GeneralUIObservables.activeElements.removeListener(refresher);
					}
					else
						remove = true;
				}
			});
		}	
	}
	
	/**
	 * Four modes. With an arrow or more than one sub entry, a popup menu is used. With exactly one
	 * sub entry, the button runs that entry. A ColorPicker runs the entry when it closes. A plain
	 * button runs it on a single primary click.
	 */
	private void prepareAction() {
		if (entry.withArrow || entry.hasSubEntries()) {
			ObservableList<MenuEntry> subEntries = entry.getSubEntries();
			if (entry.withArrow || subEntries.size() > 1) {
				// Each call creates a new popup, which replaces the previous one.
				ContextListMenu menu = popup = new ContextListMenu();
				ListBinding.bind(subEntries, menu.entries);
				if (!entry.withArrow) {
					icon.setTooltip(EditSupport.createTooltip(entry.label()));
					icon.setOnMousePressed(event -> {
						if (menu.isShowing())
							menu.hide();
						show();
						if (menu.isShowing()) {
							// The menu stays open after the mouse is released, so "pressed" is
							// restored on release. The menu's onHidden handler clears it again.
							ChangeListener<? super Boolean> listener = new ChangeListener<Boolean>() {
								@Override
								public void changed(ObservableValue<? extends Boolean> o, Boolean w, Boolean is) {
									if (!is) {
										o.removeListener(this);
										icon.pseudoClassStateChanged(PseudoClass.getPseudoClass("pressed"), true);
									}
								}
							};
							icon.pressedProperty().addListener(listener);
						}
					});
				}
				else {
					popupSide = Side.BOTTOM;
					// With an arrow the menu opens below the icon. A click without dragging runs
					// the entry itself.
					icon.setOnMouseReleased( event -> {
						if (menu.isShowing())
							menu.hide();
						if (event.isStillSincePress()) {
							run(entry);
							event.consume();
						}
					});
				}
				menu.setOnHidden( event -> {
					icon.pseudoClassStateChanged(PseudoClass.getPseudoClass("pressed"), false);
					triggerClosingTheParentMenu();
				});
				// Clears the button's action so a click does not run an action alongside the menu.
				if (icon instanceof ButtonBase)
					((ButtonBase)icon).setOnAction(null);
			}
			else if (!subEntries.isEmpty()) {
				MenuEntry sub = subEntries.get(0);
				icon.setOnMousePressed(null);
				if (sub != null) {
					icon.setTooltip(EditSupport.createTooltip(sub.label()));
					if (icon instanceof ButtonBase)
						((ButtonBase)icon).setOnAction( event -> {
							run(sub);
							event.consume();						
						});
				}
			}
		}
		else if (icon instanceof ColorPicker) {
			((ColorPicker)icon).showingProperty().addListener((o,w,opening)-> {
				if (opening == false) {
					// The job reads the chosen color from its anchor, also in a context menu whose
					// entries are anchored at the clicked node.
					if (entry.getContext() != null)
						entry.getContext().anchor = icon;
					run(entry);
				}
			});
		}
		else if (icon instanceof ButtonBase) {
			icon.setOnMouseReleased(me -> { 
				// Only a single primary-button click without dragging runs the entry.
				if (me.getClickCount() == 1 &&
						me.isStillSincePress() &&
						me.getButton() == MouseButton.PRIMARY) {
					entry.setEvent(me);
					run(entry);
					me.consume();
				}
			});
			// A dialog's default button runs the entry on Enter as well, as its click does.
			icon.setOnKeyReleased(ke -> {
				if (ke.getCode() == KeyCode.ENTER && icon instanceof Button && ((Button) icon).isDefaultButton()) {
					run(entry);
					ke.consume();
				}
			});
			// Clears the menu-opening handler and the popup from an earlier menu mode.
			icon.setOnMousePressed(null);
			popup = null;
		}
	}
	
	private void run(MenuEntry entry) {
		// The parent menu is asked to close before the entry runs.
		triggerClosingTheParentMenu();
		if (entry != null)
			entry.run();
	}

	public void show() {
		ContextListMenu menu = popup;
		// Does nothing while the menu is already open.
		if (menu.isShowing() || entry == null)
			return;
		if (updateOnOpening && entry.isDynamicSubEntryProvider())
			entry.updateSubEntries();
		if (entry.hasSubEntries()) {
			for (MenuEntry sub : entry.getSubEntries()) {
        		// Sub entries without their own context inherit the entry's context.
        		if (sub.getContext() == null)
        			sub.setContext(entry.getContext());
        	}
			menu.show(icon, popupSide, 0,0);
		}
	}

	public void addHideListener(ChangeTrigger.Listener<Void> listener) {
		hideTrigger.addListener(listener);
	}
	
	private void triggerClosingTheParentMenu() {
		hideTrigger.changed();
	}
	
}
