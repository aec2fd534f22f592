/*
 * Wraps one stored headline description for editing: refresh copies its id, title, width and fix
 * flag into the facade, and update writes name, width and fix back, first creating a description
 * for a temporary headline. Width changes report the previous width to the controller. The name
 * property serves as the editable property for generic editing, and origWidth holds the reference
 * width that isOrigWidth compares against.
 */
package de.evbenia.tableview.ui.config.facades;

import de.evbenia.core.commands.elements.IEditablePropertyOwner;
import de.evbenia.core.facades.IFacade;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NKeyOrNameProperty;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.undo.UndoService;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.views.table.entities.HeadlineDescription;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.StringProperty;

public class HeadlineFacade extends ManagedElement
	implements IFacade<HeadlineDescription>, IEditablePropertyOwner {

	public final TableConfigController controller;

	/** is null if headline is {@link #isTemporary temporary} */
	public HeadlineDescription headline;

	/** property for edit */
	public I18NKeyOrNameProperty name = new I18NKeyOrNameProperty();

	public int id;
	
	/**
	 * property for current size, {@link TableConfigController#registerWidth(HeadlineFacade, int)} is informed
	 * of the previous value on change
	 */
	public IntegerProperty width = new SimpleIntegerProperty() {
		@Override
		public void set(int newValue) {
			// The controller is told only of real changes, and gets the old value because
			// super.set has not run yet.
			if (get() != newValue) {
				controller.registerWidth(HeadlineFacade.this, get());
			}
			super.set(newValue);
		}
	};

	public BooleanProperty visible = new SimpleBooleanProperty(true);

	/** indicates a column with a new {@link HeadlineDescription} */
	public boolean isTemporary;

	public boolean fix;

	/**
	 * @param headline: my description, is null if {@link #isTemporary}
	 * @param controller
	 */
	public HeadlineFacade(HeadlineDescription headline, TableConfigController controller) {
		this.headline = headline;
		this.controller = controller;
	}

	public UndoManager getUndoManager() {
		return controller;
	}

	@Override
	public HeadlineDescription getElement() {
		return headline;
	}

	public final String getName() {
		return name.get();
	}

	public final int getWidth() {
		return width.get();
	}

	public void refresh() {
		if (headline != null) {
			id = headline.id;
			// attention: headlines name is saved as key!
			setName(headline.title);
			setWidth(headline.width);
			fix = headline.fix;
		}
	}

	public void update() {
		if (headline == null) {
			// A temporary headline has no description until it is saved, so one is created here.
			headline = new HeadlineDescription();
		}
		// attention: headlines name is saved as key!
		headline.title = getName();
		headline.width = getWidth();
		headline.fix = fix;
	}



	public StringProperty getEditableProperty() {
		return name;
	}

	/**
	 * The undo message carries the name property itself.
	 */
	public II18nMsg getEditMsg() {
		return new I18NMessage(ViewConfigUndoEventKey.hlNameChanged, 
				 name);
	}

	public final void setName(String name) {
		this.name.set(name);
	}

	public void setKey(I18NKeys key) {
		name.setKey(key);
	}

	/**
	 * While this stays -1, isOrigWidth compares against the stored description's width, which then
	 * must not be null.
	 */
	private int origWidth = -1;

	public boolean isOrigWidth() {
		// Example: with no remembered width, a stored width of 120 and a current width of 120,
		// this returns true; after rememberWidth at 150, 120 returns false.
		if (getWidth() == (origWidth >= 0 ? origWidth : headline.width)) {
			return true;
		}
		return false;
	}

	public final void setWidth(int width) {
		// The passed width becomes the new reference only when UndoService.notInUndo() returns
		// false; otherwise the reference is kept.
		if (!UndoService.notInUndo()) {
			origWidth = width;
		}
		this.width.set(width);
	}

	
	/**
	 * Makes the current width the reference for isOrigWidth.
	 */
	public void rememberWidth() {
		origWidth = getWidth();
	}
	
	
	
	
	@Override
	public String toString() {
		return "HL: "+getName();
	}
}
