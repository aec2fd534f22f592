package de.evbenia.forms.history;

/**
 * Keys for analysers and users to provide dedicated structure report history information.
 */
public enum FormHistoryDataRecordKey {

	/**
	 * Persisted by ordinal; add new keys at the end only.
	 */
	formCreated,

	formChanged;

}
