package de.evbenia.core.explorer;

import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.utils.StringUtil;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Wrapper class to support elements that own a list of {@link IExplorerEntry}s and that are valid model elements.
 */
public abstract class ExplorerEntryContainer extends ManagedElement implements IExplorerEntry {

	/**
	 * Name string property to be observed in the cell to be rendered.
	 */
	private StringProperty nameProperty = new SimpleStringProperty();

	/**
	 * List containing any explorer model elements.
	 */
	public final TransactionalList<IExplorerEntry> entries = new TransactionalList<IExplorerEntry>();

	/**
	 * Name.
	 *
	 * @return string property
	 */
	public StringProperty getNameProperty() {
		return nameProperty;
	}

	/**
	 * Actual string representation.
	 *
	 * @return string name
	 */
	public String getName() {
		// The null handling is left to StringUtil, so the name shown by toString and the cell goes
		// through the same conversion.
		return StringUtil.saveNullToString(nameProperty.get());
	}

	/**
	 * Set the actual name of the section.
	 *
	 * @param newName
	 *            new string
	 */
	public void setName(String newName) {
		nameProperty.set(newName);
	}

	/**
	 * Callers reading protectorProperty through IExplorerEntry must check for null before binding
	 * to or reading it, because containers return no property.
	 */
	@Override
	public ObjectProperty<IViewProtector> protectorProperty() {
		// Containers have no protector.
		return null;
	}

	@Override
	public String toString() {
		return getName();
	}

}
