/*
 * Enumerates the message keys this module looks up for translated texts. Each constant carries its
 * key string, which getKey() returns, and can lazily expose its translated text as a JavaFX
 * StringProperty.
 */
package de.evbenia.views;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Contains all i18n message keys managed by this module.
 */
public enum I18NKeys implements II18nMsg {

	tableName("TableDescription.name"),
	newTableName("TableDescription.newName"),
	copyOf("TableDescription.copyOf"),
	
	sectionName("Section.name"),
	defltSectionName("Section.defltName"),
	newSectionName("Section.newName"),
	
	loadTableTask("TableDescriptionsLoader.load"),
	initTableTask("TableDescriptionsLoader.init"),
	importedText("TableDescriptionsLoader.imported"),
	
	loadFormTask("FormDescriptionsLoader.load"),
	initFormTask("FormDescriptionsLoader.init"),
	formName("FormDescriptionsLoader.formName"),
	newFormName("FormDescriptionsLoader.newFormName"),
	
	saveTableDesc("TableDescriptionSaver.desc"),
	newViewCreated("TableDescriptionSaver.newViewCreated"),
	
	saveFormDesc("FormDescriptionSaver.desc"),
	
	firstView("TableDescriptionsManager.firstView"),
	importedData("TableDescriptionsManager.importedData"),
	newHeadline("TableDescriptionsManager.newHeadline");

	/**
	 * The key string, the same value getKey() returns; it is public and final, so callers may also
	 * read it directly.
	 */
	public final String name;

	private StringProperty text;

	private I18NKeys(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return name;
	}
	
	/**
	 * Creates the property on the first call and fills it through refresh(), inherited from
	 * II18nMsg. Later calls return that same instance, so bindings made on it stay attached.
	 */
	public final StringProperty text() {
		if(text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}
}
