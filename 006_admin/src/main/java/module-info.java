/**
 * Declares the admin module, which passes its views dependency on to readers and registers four
 * application components through the service loader.
 */
module de.evbenia.admin {
	requires transitive de.evbenia.views;

	provides de.evbenia.startup.environment.IApplicationComponent with
		de.evbenia.admin.access.process.AccessControlManager,
		de.evbenia.admin.access.process.CurrentUserManager,
		de.evbenia.admin.access.process.SessionManager,
		de.evbenia.admin.history.process.AdminHistoryManager;

	exports de.evbenia.admin;
	exports de.evbenia.admin.access.entities;
	exports de.evbenia.admin.history.process;
	exports de.evbenia.admin.access.process;
}
