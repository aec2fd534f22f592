/*
 * Lists the kinds of metamodel change as message keys; getKey prefixes the constant name, so
 * typeCreated gives "MMAdminHistory.typeCreated".
 */
package de.evbenia.model.metamodel.history;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public enum MMChangeEventKey implements II18nMsg {
	typeCreated,
	typeDeleted,
	typeNameChanged,
	typeHostChanged,
	typePrntChldChanged,
	propCreated,
	propDeleted,
	propNameChanged,
	propTypeChanged,
	propFixedValuesChanged,
	propDefltFormatChanged,
	propCopyChanged,
	propUniqueChanged,
	propCPathChanged,
	relCreated,
	relDeleted, 
	relStateChanged,
	typeHistoryChanged,
	propHistoryChanged,
	relHistoryChanged, 
	propDefltValueChanged;

	private StringProperty text;

	@Override
	public String getKey() {
		return new StringBuilder("MMAdminHistory.").append(this.name()).toString();
	}

	/**
	 * The property is created on the first call and filled by refresh(), which the enum takes from
	 * II18nMsg; later calls return that same property.
	 */
	public final StringProperty text() {
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}
}
