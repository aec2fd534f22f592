/*
 * Declares a class whose only member is a private integer version field, with no methods.
 */
package de.evbenia.startup.persistence.changeRecords;

public class ChangeRecordDataStreamReader {
	private int version;

}
