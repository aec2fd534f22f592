/*
 * Represents one change to a form description in the change record. It adds the create and content
 * change types to the table change item and a checksum over section, XML and change type.
 */
package de.evbenia.forms.persistence;

import de.evbenia.forms.entities.FormDescription;
import de.evbenia.tableview.persistence.TableDescriptionChangeItem;

public class FormDescriptionChangeItem extends TableDescriptionChangeItem {
	public static final int REPORT_CREATE = 31;
	
	public static final byte REPORT_CONTENT = 32;

	public FormDescriptionChangeItem(int type, int id, String section,
			int index) {
		super(type, id, section, index);
	}
	
	public FormDescriptionChangeItem(int type, int id) {
		super(type, id);
	}
	
	public FormDescriptionChangeItem(FormDescription desc) {
		super(REPORT_CONTENT, -1);
		this.desc = desc;
	}

	@Override
	public byte getType() {
		return 6;
	}

	/**
	 * Each null part counts as 0. For example, a null section and null XML with change type 32
	 * give 32.
	 */
	public int getCheckSum() {
		return (section != null ? section.hashCode() : 0) + (xml != null ? xml.hashCode() : 0) + getChangeType();
	}
	
}
