/**
 * Form (report) descriptions: their persistence, history and manager. The descriptions and their
 * widgets are those of de.evbenia.views (package views.forms.old.entities).
 */
module de.evbenia.forms {

	// The manager's API exposes the view descriptions and managers of de.evbenia.views, which
	// brings model, startup, persistence and core along.
	requires transitive de.evbenia.views;

	exports de.evbenia.forms;
	exports de.evbenia.forms.history;
	exports de.evbenia.forms.persistence;
	exports de.evbenia.forms.process;

	// The manager extends the views' FormDescriptionManager and takes its id "FormsManager", so
	// it is the one forms manager the start-up environment finds.
	provides de.evbenia.startup.environment.IApplicationComponent with
										de.evbenia.forms.process.FormDescriptionsManager;
}
