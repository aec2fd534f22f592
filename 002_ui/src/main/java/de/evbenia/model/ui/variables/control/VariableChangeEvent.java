/*
 * Defines the variable change events as message keys, where each constant builds its text property
 * on the first call to text() and then fills it by calling refresh().
 */
package de.evbenia.model.ui.variables.control;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Variable-related change events with localized text.
 *
 */
public enum VariableChangeEvent implements II18nMsg {

	created("VariableChangeEvent.created"),

	deleted("VariableChangeEvent.deleted"),

	nameChanged("VariableChangeEvent.nameChanged"),

	typeChanged("VariableChangeEvent.typeChanged"),

	ruleChanged("VariableChangeEvent.ruleChanged"),

	;

	public final String name;

	private StringProperty text;

	private VariableChangeEvent(String name){
		this.name = name;
	}





	/**
	 * Returns the message key.
	 * @return message key
	 */
	public String getKey() {
		return name;
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public final StringProperty text() {
		// Because the property is created lazily, a constant whose text is never asked for never
		// allocates one, and every later call returns the same instance.
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}
}
