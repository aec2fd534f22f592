/*
 * Declares byte type codes 1 to 6, plus accessors for an item's type and checksum.
 */
package de.evbenia.core.undo;

public interface IChangeItem {

	final byte MODEL_DATA = 1;

	final byte TABLE_DESCRIPTION_DATA = 2;

	final byte ACC_DATA = 3;

	final byte PARAM_FILTER_DATA = 4;

	final byte GLOBAL_VARS_DATA = 5;

	final byte FORM_DESCRIPTION_DATA = 6;

	byte getType();

	int getCheckSum();
}
