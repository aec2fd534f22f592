/*
 * Describes one report: its name, page format, variable definitions and load state, on top of the
 * section tree it inherits as the root section. Its file name comes from the id inherited from
 * WidgetDescription, it sorts by name, and it prints through a localized view label.
 */
package de.evbenia.forms.entities;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.forms.I18NKeys;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.tableview.entities.IViewDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * IViewDescription implementation for form/report specifications.
 */
@SuppressWarnings("javadoc")
public class FormDescription extends SectionDescription implements IViewDescription {

	/**
	 * Load states kept in the state field.
	 */
	public static final int UNLOADED = 0;
	public static final int LOADING = 1;
	public static final int LOADED = 2;

	/** Constant for portrait report format. */
	public static final String PORTRAIT = "portrait";

	/** Constant for landscape report format. */
	public static final String LANDSCAPE = "landscape";

	/** Constant for window (=free sheet) report format. */
	public static final String WINDOW = "window";

	public String name = "";
	public String format = "";

	public final List<VariableDefinition> variables = new ArrayList<VariableDefinition>();

	public int state;


	@Override
	public String getName() { return name; }

	public void setName(String newName) { name = newName; }

	@Override
	public int getID() { 	return id;	}

	public void setID(int newID) {	id = newID;	}

	/**
	 * Builds the name from the decimal id, so id 12 gives "12" with the report extension added by
	 * FileUtil.
	 */
	public String getFileName() {
		return FileUtil.appendExtension(""+id, "report");
	}


	public List<VariableDefinition> getVariables() { return variables; }

	public boolean[] compareDescription(IViewDescription newDesc) {
		return null;
	}

	@Override
	public int compareTo(IViewDescription other) {
		// Case-sensitive String ordering by name; a null name here throws NullPointerException.
		return name.compareTo(other.getName());
	}

	@Override
	public String toString() {
		return I18NMessages.getMessage(I18NKeys.viewName,name);
	}

}
