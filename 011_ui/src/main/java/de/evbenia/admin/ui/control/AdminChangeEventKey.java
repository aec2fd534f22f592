/*
 * Binds each kind of change to a user, role, group or privilege to a text resource key. text()
 * lazily creates one shared StringProperty per constant and fills it through refresh() from
 * II18nMsg on first use.
 */
package de.evbenia.admin.ui.control;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Enumeration of i18n keys describing changes performed on access control elements.
 *
 */
public enum AdminChangeEventKey implements II18nMsg {

	userIdChanged("AdminChangeEventKey.userIdChanged"),

	userNameChanged("AdminChangeEventKey.userNameChanged"),

	userFirstNameChanged("AdminChangeEventKey.userFirstNameChanged"),

	userBusinessUnitChanged("AdminChangeEventKey.userBusinessUnitChanged"),

	userAdminNoticeChanged("AdminChangeEventKey.userAdminNoticeChanged"),

	userPasswordChanged("AdminChangeEventKey.userPasswordChanged"),

	userNoPersonalViewsChanged("AdminChangeEventKey.userNoPersonalViewsChanged"),

	roleNameChanged("AdminChangeEventKey.roleNameChanged"),

	groupNameChanged("AdminChangeEventKey.groupNameChanged"),

	privilegeChanged("AdminChangeEventKey.privilegeChanged");

	/**
	 * Resource key given by the constant; getKey() returns it unchanged.
	 */
	public final String name;
	private StringProperty text;

	private AdminChangeEventKey(String name){
		this.name=name;
	}

	public String getKey(){
		return name;
	}

	@Override
	public final StringProperty text() {
		// The first call builds and refreshes the property; later calls reuse it.
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}

}
