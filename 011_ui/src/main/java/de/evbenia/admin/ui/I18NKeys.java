/*
 * Binds each constant to a text resource key for the admin UI. getKey() returns that key. text()
 * returns one StringProperty per constant, built on first request and filled by refresh() from
 * II18nMsg. Later calls return the same property, so a label bound to it stays attached to one
 * object.
 */
package de.evbenia.admin.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Enumeration of module specific i18n keys used for text resources.
 *
 */
public enum I18NKeys implements II18nMsg {

	/**
	 * AdminWorkbenchWindow.
	 */
	adminLockMsg("AdminWorkbenchWindow.adminLock"),

	/**
	 * AdminViewController.
	 */
	defaultRoleName("AdminViewController.defaultRoleName"),

	defaultGroupName("AdminViewController.defaultGroupName"),

	privilegesFileType("AdminViewController.privileges"),

	userAdminSummaryFileType("AdminViewController.userAdminSummary"),

	groupList("AccessGroup.groupList"),

	groupDescription("AccessGroup.description"),

	newGroupDesc("AccessGroup.newDescription"),

	noNeedForDependentRule("AccessGroup.noNeedForDependentRule"),

	noNeedForProtectedRule("AccessGroup.noNeedForProtectedRule"),

	roleList("AccessRole.roleList"),

	roleDescription("AccessRole.description"),

	newRoleDesc("AccessRole.newDescription"),

	userList("UserLabels.userList"),

	userDescription("UserLabels.description"),

	newUserDesc("UserLabels.newDescription"),

	newID("UserLabels.newID"),

	waitingTask("CredentialsDialog.task"),

	errLabelFillID("CredentialsDialog.errLabelFillID"),

	pwDontMatch("ChangeCredentialsDialog.pwDontMatch"),

	viewPermissionsCellTxt("ViewPermissionsDialog.cellText"),

	privilegeInGroupForMM("RolePermissionsDialog.groupMM"),

	privilegeInGroupForView("RolePermissionsDialog.groupView"),

	lineRule("RuleOccurrenceDialog.lineRule"),

	columnRule("RuleOccurrenceDialog.columnRule"),

	varRule("RuleOccurrenceDialog.varRule");

	/**
	 * Resource key passed in by the constant declaration; getKey() returns this same value.
	 */
	public final String name;
	/**
	 * Null until the first text() call; enum constants exist once, so every caller shares this
	 * property.
	 */
	private StringProperty text;

	private I18NKeys(String name){
		this.name=name;
	}

	public String getKey(){
		return name;
	}

	@Override
	public final StringProperty text() {
		// Only the first call creates and refreshes the property; the null check keeps refresh()
		// from running again on later calls.
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}

}
