/*
 * Holds one form view: its name as a JavaFX property, its numeric ID, page format, content and
 * state, plus an observable view protector that decides whether the form is personal. Its file
 * name is derived from the ID alone with the "form" extension, and names give the sort order. The
 * containing list is set from outside, as a section does for each visible entry.
 */
package de.evbenia.views.forms.entities;

import de.evbenia.core.accessControl.IProtector;
import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.explorer.IExplorerEntry;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.views.I18NKeys;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A simple form view.
 * 
 */
public class FormDescription extends ManagedElement implements IViewDescription {
	
	/**
	 * Page format values; format itself is a plain string and is not checked against these.
	 */
	public static final String PORTRAIT = "portrait";
	public static final String LANDSCAPE = "landscape";
	public static final String WINDOW = "window";

	/** The (unique) view name. */
	private StringProperty name = new SimpleStringProperty();
	/** The view's ID. */
	public int id;
	/** The view's page format. */
	public String format = "";
	/** The form's content. */
	public String content = "";
	/** The form's current state.*/
	public volatile int state;
	
	@Override
	public II18nMsg getDescription() {
		// An empty name falls back to the generic new-form message; otherwise the name is inserted
		// into the formName message.
		String name = getName();
		if(!name.isEmpty())
			return new I18NMessage(I18NKeys.formName, name);

		return I18NKeys.newFormName;
	}


	public StringProperty getNameProperty() {
		return name;
	}

	@Override
	public String getName() {
		return StringUtil.saveNullToString(name.get());
	}

	@Override
	public void setName(String newName) {
		name.set(newName);

	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public void setID(int newID) {
		id = newID;
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}
	

	@Override
	public String getFileName() {
		return getFileName(id);
	}

	/**
	 * Builds the name from the ID alone: ID 7 becomes "7", and FileUtil then appends the "form"
	 * extension.
	 */
	public static String getFileName(int id) {
		return FileUtil.appendExtension(id+"", "form");
	}

	public String getStyleId() {
		return "form-cell";
	}

	@Override
	public String getExtension() {
		return "form";
	}
	
	private ObjectProperty<IViewProtector> protector = new SimpleObjectProperty<>();

	@Override
	public ObjectProperty<IViewProtector> protectorProperty() {
		return protector;
	}
	
	@Override
	public IProtector getProtector() {
		return protector.get();
	}
	
	public void setProtector(IViewProtector protector) {
		this.protector.set(protector);
	}
	
	@Override
	public boolean isPersonal() {
		IViewProtector p = protector.get();
		// Without a protector the form is not personal; otherwise the protector's personal() value
		// is read at call time and not bound.
		return p != null ? p.personal().get() : false;
	}

	//TODO: Compare descriptions.
	public boolean[] compareDescription(IViewDescription newDesc) {
		return null;
	}


	@Override
	public int compareTo(IViewDescription other) {
		// Orders forms by name, case-sensitively as String.compareTo does, so "Zeta" sorts before
		// "alpha".
		return getName().compareTo(other.getName());
	}
	
	/**
	 * The list in which this entry is contained.
	 */
	private List<IExplorerEntry> containingList;
	
	@Override
	public List<IExplorerEntry> getContainingList(boolean asSibling) {
		// Returns the stored list for both values of asSibling; it stays null until
		// setContainingList is called.
		return containingList;
	}

	@Override
	public void setContainingList(List<? extends IExplorerEntry> containingList) {
		// Unchecked cast. The given list is kept by reference, so later changes made by its owner
		// show here.
		this.containingList = (List<IExplorerEntry>) containingList;
	}
	
	@Override
	public String toString() {
		// Always uses the formName message, even when the name is empty.
		return I18NMessages.getMessage(I18NKeys.formName, getName());
	}

}
