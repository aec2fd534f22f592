/*
 * Enumerates the message keys of the forms module, each bound to a resource key string that getKey
 * returns, with a label property that text() creates on first use.
 */
package de.evbenia.forms;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Keys for I18N messages or labels.
 */
public enum I18NKeys implements II18nMsg {

	loadTask( "FormDescriptionsLoader.load.Task" ),

	initTask( "FormDescriptionsLoader.init.Task" ),

	viewName( "FormDescriptionsLoader.view.Text" ),

	newReportName( "FormDescriptionsLoader.newReportName.Text" ),

	copyOfPrefix( "FormDescriptionsLoader.copyOfPrefix.Text" ),

	imagesFileDesc( "FormDescriptionsLoader.images.FileDesc" ),

	saveDesc( "FormDescriptionSaver.desc.Tooltip" );


	public final String name;

	private StringProperty text;

	private I18NKeys(String name) { this.name = name; }

	@Override
	public String getKey() { return name; }

	@Override
	public StringProperty text() {
		// The property is created once per constant and then filled by refresh(); later calls
		// return the same instance.
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}
	
	
}
