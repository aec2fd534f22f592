/*
 * Enumerates the message keys used by this module's managers, loaders and access rules, each
 * constant mapping to a dotted key string that getKey returns. Each constant also holds its own
 * text property, which is created lazily on first access, and the inherited refresh() is then
 * called once.
 */
package de.evbenia.admin;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * List of all keys for messages used in this module.
 * 
 * @see II18nMsg
 */
public enum I18NKeys implements II18nMsg {
	// AccessControlManager
	adminRole("AccessControlManager.adminRole"),
	importRole("AccessControlManager.importRole"),
	protectedGroup("AccessControlManager.protectedGroup"),
	// SessionManager
	badLockString("SessionManager.badLockString"),
	lockString("SessionManager.lockString"),
	isLocked("SessionManager.isLocked"),
	problemMaintenanceLock("SessionManager.problemMaintenanceLock"),
	sessionExpired("SessionManager.sessionExpired"),
	errorReadingSessions("SessionManager.errorReadingSessions"),
	inUse("SessionManager.inUse"),
	/**
	 * The key suffix differs from the constant name here and in the next three constants.
	 */
	doubleLoginDecision("SessionManager.doubleLoginTask"),
	doubleLoginMsg("SessionManager.msg"),
	doubleLoginConfirm("SessionManager.confirm"),
	doubleLoginDeny("SessionManager.deny"),
	onlineSince("SessionManager.onlineSince"),
	/**
	 * Maps to the same key string as sessionExpired, so both constants resolve to the same
	 * message.
	 */
	expired("SessionManager.sessionExpired"),
	// CurrentUserManager
	otherUserNotAllowed("CurrentUserManager.otherUserNotAllowed"),
	userNotFound("CurrentUserManager.userNotFound"),
	passwordNotMatch("CurrentUserManager.passwordNotMatch"),
	// AccessRule
	ruleNoRead("AccessRule.noRead"),
	ruleReadOnly("AccessRule.readOnly"),
	ruleReadWrite("AccessRule.readWrite"),
	ruleDelete("AccessRule.delete"),
	// AccessControlLoader
	loadTask("AccessControlLoader.loading"),
	// AccessControlSaver
	saveDesc("AccessControlSaver.topicToBeSaved"),
	// AdminHistoryLoader
	histLoadTask("AdminHistoryLoader.loadTask"),
	histInitTask("AdminHistoryLoader.initTask"),;
	
	public final String name;
	private StringProperty text;
	
	private I18NKeys(String name) {
		this.name = name;
	}
	
	@Override public String getKey() {
		return name;
	}

	public final StringProperty text() {
		if (text == null) {
			// Created only on the first call, and every later call returns this same property
			// instance.
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}
}
