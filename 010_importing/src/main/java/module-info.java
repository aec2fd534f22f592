module de.evbenia.datamerger {

    exports de.evbenia.importing;
    exports de.evbenia.importing.entities;
    exports de.evbenia.importing.persistence;
    exports de.evbenia.importing.process;
    exports de.evbenia.importing.ruleparsing.process;
    exports de.evbenia.importing.util;
    // Opened only to de.evbenia.core, so that module alone may reflect on non-public members here.
    opens de.evbenia.importing.persistence to de.evbenia.core;
    opens de.evbenia.importing.entities to de.evbenia.core;
	
	requires transitive de.evbenia.admin;
	requires transitive poi;
}
