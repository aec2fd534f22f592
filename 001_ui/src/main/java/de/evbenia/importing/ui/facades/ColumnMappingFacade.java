package de.evbenia.importing.ui.facades;

import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.ui.control.ImportController;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class ColumnMappingFacade implements IChangeListener {

	public final ImportController controller;
	
	/**
	 * Unlike controller, this is not final, so the mapping may be replaced after construction.
	 */
	public ColumnMapping mapping;
	
	/**Current width of this property editor in configuration panes of the import scheme tableview. */
	public IntegerProperty width = new SimpleIntegerProperty();
	
	public ColumnMappingFacade(final ImportController controller, final ColumnMapping item) {
		this.controller = controller;
		mapping = item;
	}
	
	@Override
	public void applyEdit(String old, String current) {
		 // nothing to do
	}
	
	@Override
	public String toString() {
		// Throws NullPointerException if mapping is null.
		return super.toString() + ": " + mapping.getText();
	}
}
