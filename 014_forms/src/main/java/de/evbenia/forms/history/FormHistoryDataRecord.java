/*
 * Records a report creation or change for the admin history. marshal writes the fields and load
 * reads them back in the same order, and loaded records have no manager and view id -1. isPublic
 * asks listeners about the view only when a manager is present, and toString builds a localized
 * text from the key name.
 */
package de.evbenia.forms.history;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.IProtectedHistoryDataRecord;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.explorer.IViewExplorerEvents;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.Notifier;
import de.evbenia.views.process.ViewDescriptionsManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * History data record for report events.
 */
@SuppressWarnings("javadoc")
public class FormHistoryDataRecord implements IAdminHistoryDataRecord, IProtectedHistoryDataRecord {

	public static final int TYPE = 4;

	private static final int VERSION2 = 0x81;



	/**
	 * Null for loaded records, in which case isPublic returns true.
	 */
	private ViewDescriptionsManager mgr; // might be null

	public final FormHistoryDataRecordKey key;

	public int viewId;

	public String refName;

	public String newName;


	public FormHistoryDataRecord(ViewDescriptionsManager mgr, FormHistoryDataRecordKey key, int viewId, String name) {
		this.mgr = mgr;
		this.key = key;
		this.viewId = viewId;
		this.newName = name;
	}

	public static FormHistoryDataRecord load(DataInputStream in) throws IOException {
		int index = in.readByte();

		FormHistoryDataRecordKey key = null;
		// readByte() is signed, so the version marker is compared as a byte
		if (index == (byte) VERSION2) {
			index = in.readByte();
			// The key is stored as its ordinal, so reordering FormHistoryDataRecordKey changes
			// what stored records mean.
			key = FormHistoryDataRecordKey.values()[index];
		}

		if (key != null) {
			switch (key) {
			case formCreated:
				FormHistoryDataRecord record = new FormHistoryDataRecord(null,key,-1,in.readUTF());
				record.refName = in.readUTF();
				return record;

			case formChanged:
				return new FormHistoryDataRecord(null,key,-1,in.readUTF());

			}
		}
		// Data without the version marker yields null.
		return null;
	}

	public void marshal(DataOutputStream out) throws IOException {
		out.writeByte(VERSION2);
		out.writeByte(key.ordinal());

		switch (key) {
		case formCreated:
			// Both names go through writeUTF, which cannot write null, so refName must be set for
			// formCreated.
			out.writeUTF(newName);
			out.writeUTF(refName);
			break;

		case formChanged:
			out.writeUTF(newName);
			break;
		}

	}

	public int getType() { return TYPE; }

	public boolean isPublic() {
		if (mgr != null) {
			IViewDescription view = mgr.getViewDescription(this.viewId);
			// The view is looked up by id, and the result is the doit flag of the
			// CHECK_PERSONAL_VIEW notification.
			return Notifier.notify(IViewExplorerEvents.CHECK_PERSONAL_VIEW,view).doit;
		}
		return true;
	}

	public boolean wasDeleted() { return false; }

	public Map<Integer, String> getDeletedCandidates() {
		return Collections.emptyMap();
	}



	@Override
	public String toString() {
		// For formCreated the key becomes "FormExplorerConfigAdminHistory.formCreated.Text",
		// filled with the new name and the reference name.
		II18nMsg ky = new I18NContributedKey("FormExplorerConfigAdminHistory."+this.key.name()+".Text");
		switch (this.key) {
		case formCreated: return I18NMessages.getMessage(ky,this.newName,this.refName);
		case formChanged: return I18NMessages.getMessage(ky,this.newName);
		}
		return "UNKNOWN CODE";
	}
}
