module de.evbenia.persistence {
	requires transitive de.evbenia.core;
	requires transitive org.apache.httpcomponents.httpclient;
	requires transitive org.apache.httpcomponents.httpcore;
	requires commons.logging;
	requires java.xml;

	exports de.evbenia.persistence;
	exports de.evbenia.persistence.entities;
	exports de.evbenia.persistence.entities.http;
	exports de.evbenia.persistence.process;
	exports de.evbenia.persistence.process.http;
	exports de.evbenia.persistence.process.local;
	exports de.evbenia.persistence.soap;

	// Auth objects are read and written by core's XMLMemento (locations and redirections files).
	opens de.evbenia.persistence.entities to de.evbenia.core;
}
