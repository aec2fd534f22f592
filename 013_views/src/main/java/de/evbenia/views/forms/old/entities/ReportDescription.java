package de.evbenia.views.forms.old.entities;

import de.evbenia.core.accessControl.IProtector;
import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.explorer.IExplorerEntry;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.views.I18NKeys;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A list of widgets, supported with some variables. 
 */
public class ReportDescription extends SectionDescription implements IViewDescription {
	
	/**
	 * For reports a portrait format.
	 */
	public static final String PORTRAIT = "portrait";
	
	/**
	 * For report a landscape format.
	 */
	public static final String LANDSCAPE = "landscape";
	
	/**
	 * For reports in a dialog window.
	 */
	public static final String WINDOW = "window";
	
	/**
	 * The view state.
	 */
	public int state;
	
	/**
	 * Flag, if personal or not.
	 */
	public final BooleanProperty personal = new SimpleBooleanProperty(true);
	
	/**
	 * Held as a property so that bindings see every setName change.
	 */
	private StringProperty name = new SimpleStringProperty();
	
	/**
	 * The name of the report as property.
	 * @return Name property.
	 */
	public StringProperty getNameProperty() {
		return name;
	}
	
	
	/**
	 * The report name.
	 * @return Report name.
	 */
	@Override
	public String getName() {
		return StringUtil.saveNullToString(name.get());
	}

	@Override
	public void setName(String name) {
		this.name.set(name);
	}

	
	/**
	 * The id number.
	 */
	@Override
	public int getID() {
		// This is the id field inherited from WidgetDescription, so the view id and the widget id
		// are one value.
		return id;
	}

	@Override
	public void setID(int id) {
		this.id = id;
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}
	
	public String getStyleId() {
		return "form-cell";
	}

	
	/**
	 * The format (landscape, portrait or window).
	 */
	public String format = "";
	
	/**
	 * Collection of property definitions, that are referenced within the form.
	 */
	public final List<VariableDefinition> variables = new ArrayList<VariableDefinition>();

	@Override
	public String getFileName() {
		// The file name comes from the id, not the name, so renaming a report keeps its file.
		// Example: id 12 gives "12" with the "report" extension.
		return FileUtil.appendExtension(id + "", "report");
	}
	
	/**
	 * The attached collection of variable definitions.
	 * @return Collection of variable definitions.
	 */
	public List<VariableDefinition> getVariables() {
		return variables;
	}
	
	public String getExtension() {
		return "report";
	}
	
	private ObjectProperty<IViewProtector> protector = new SimpleObjectProperty<IViewProtector>();

	@Override
	public ObjectProperty<IViewProtector> protectorProperty() {
		return protector;
	}


	@Override
	public IProtector getProtector() {
		return protector.get();
	}
	
	/**
	 * Update the protector.
	 * @param protector New protector.
	 */
	public void setProtector(IViewProtector protector) {
		this.protector.set(protector);;
	}
	
	@Override
	public boolean isPersonal() {
		IViewProtector p = protector.get();
		// Reads the flag from the protector only. With no protector this is false, and the
		// personal property of this class is not read.
		return p != null ? p.personal().get() : false;
	}

	public boolean [] compareDescription(IViewDescription newDesc) {
		return null;
	}
	
	@Override
	public int compareTo(IViewDescription other) {
		// Ordered by name with the case-sensitive String.compareTo.
		return getName().compareTo(other.getName());
	}


	private List<IExplorerEntry> containingList;

	/**
	 * Returns the list last passed to setContainingList, or null before that.
	 */
	public List<IExplorerEntry> getContainingList(boolean asSibling) {
		
		return containingList;
	}


	@Override
	public void setContainingList(List<? extends IExplorerEntry> containingList) {
		// The cast is unchecked. The same list object is stored, so entries added through it must
		// fit the caller's element type.
		this.containingList = (List<IExplorerEntry>) containingList;
	}


	@Override
	public String toString() {
		return I18NMessages.getMessage(I18NKeys.formName, getName());
	}



}
