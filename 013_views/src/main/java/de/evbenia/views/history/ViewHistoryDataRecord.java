/*
 * Holds one history entry about a change to a view or section, and writes it to or reads it from a
 * binary stream. Each record carries a key naming the change, a name, an optional reference name
 * and, for view deletions, a view id; which of these are stored depends on the key. marshal writes
 * a marker byte followed by the key ordinal, while load also accepts an older layout in which a
 * single positive byte selects the key. toString builds a localized message from the key name, and
 * isPublic takes visibility either from a stored flag or from the views manager.
 */
package de.evbenia.views.history;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.IProtectedHistoryDataRecord;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.process.ViewDescriptionsManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Instances of this class register some change to a table description.
 *
 */
public class ViewHistoryDataRecord implements IAdminHistoryDataRecord, IProtectedHistoryDataRecord {

	public final static int TYPE = 2;
	/**
	 * Written as the first byte of every record. Read back with readByte it is negative, which is
	 * how load tells this layout from the older one.
	 */
	private static final int VERSION2=0x81;
	/**
	 * This is null for records built by load, which makes isPublic report true for them.
	 */
	private ViewDescriptionsManager mgr;
	public final ViewHistoryDataRecordKey key;
	public int viewId;
	public boolean wasPublic;
	public String refName;
	public String newName;
	
	public ViewHistoryDataRecord(ViewDescriptionsManager mgr, ViewHistoryDataRecordKey key, String section) {
		this.mgr=mgr;
		this.key=key;
		this.newName=section;
	}
	
	public ViewHistoryDataRecord(ViewDescriptionsManager mgr, ViewHistoryDataRecordKey key, int viewId, String name) {
		this.mgr=mgr;
		this.key=key;
		this.viewId=viewId;
		this.newName=name;
	}
	
	/**
	 * A positive first byte marks the older layout and is mapped through adaptRecord; any other
	 * value is taken as the marker, and the next byte is the enum ordinal. The fields that follow
	 * are read in the order marshal writes them. The sub view keys, and older codes with no
	 * mapping, return null.
	 */
	public static ViewHistoryDataRecord load(DataInputStream in) throws IOException {
		int index = in.readByte();
		ViewHistoryDataRecordKey key=null;
		if (index>0) {
			key = adaptRecord(index);
		} else {
			index = in.readByte();
			key = ViewHistoryDataRecordKey.values()[index];
		}
		if (key!=null) {
			switch (key) {
			case sectionCreated:
			case sectionDeleted:
				return new ViewHistoryDataRecord(null, key, in.readUTF());
			case sectionRenamed:
			case viewCreated:
			case viewRenamed:
			case viewMoved:
				ViewHistoryDataRecord vhdr = new ViewHistoryDataRecord(null, key, in.readUTF());
				vhdr.refName=in.readUTF();
				return vhdr;
			case viewDeleted:
				return new ViewHistoryDataRecord(null, key, in.readInt(), in.readUTF());
			case lineRuleChanged:
			case columnRuleChanged:
			case variablesChanged:
			case layoutChanged:
				return new ViewHistoryDataRecord(null, key, in.readUTF());
			default:
				break;
			}
		}
		return null;
	}
	
	public void marshal(DataOutputStream out) throws IOException {
		out.writeByte(VERSION2);  
		// Stored data depends on the enum order, so inserting or reordering constants changes how
		// saved records load.
		out.writeByte(key.ordinal());
		switch (key) {
		case sectionCreated:
		case sectionDeleted:
			// Null names are written as empty text because writeUTF rejects null. A loaded record
			// therefore never holds null in these fields.
			out.writeUTF(newName!=null?newName:"");  
			break;
		case sectionRenamed:
		case viewCreated:
		case viewRenamed:
		case viewMoved:
			out.writeUTF(newName!=null?newName:"");
			out.writeUTF(refName!=null?refName:"");  
			break;
		case viewDeleted:
			out.writeInt(viewId);
			out.writeUTF(newName!=null?newName:""); 
			break;
		case lineRuleChanged:
		case columnRuleChanged:
		case variablesChanged:
		case layoutChanged:
			out.writeUTF(newName!=null?newName:""); 
			break;
		default:
			break;
		}
	}

	public int getType() {
		return TYPE;
	}

	/**
	 * Deletions and section renames use the flag captured when the change happened; the other keys
	 * ask the views manager.
	 */
	public boolean isPublic() {
		if (mgr!=null) {
			switch (key) {
			case sectionDeleted:
			case sectionRenamed:
			case viewDeleted:
				return wasPublic;
			default:
				return mgr.isPublic(this);
			}
		}
		return true;
	}

	public boolean wasDeleted() {
		if (key==ViewHistoryDataRecordKey.viewDeleted)
			return true;
		return false;
	}

	public Map<Integer, String> getDeletedCandidates() {
		Map<Integer, String> map = new HashMap<Integer, String>();
		// There is one entry, keyed by the view id plus 65536: view 7 gives key 65543. Its value
		// is the stored name prefixed with the table name label.
		map.put(65536+viewId,I18NKeys.tableName.getText()+newName);
		return map;
	}
	
	@Override
	public String toString() {
		// The message key is built from the record key's name, so viewMoved looks up
		// ViewExplorerConfigAdminHistory.viewMoved.
		I18NContributedKey key = new I18NContributedKey("ViewExplorerConfigAdminHistory."+this.key.name());
		switch (this.key) {
		case sectionCreated:
		case sectionDeleted:
		case viewDeleted:
		case lineRuleChanged:
		case columnRuleChanged:
		case variablesChanged:
		case layoutChanged:
			return I18NMessages.getMessage((II18nMsg) key, new Object[] {newName});
		case sectionRenamed:
		case viewCreated:
		case viewRenamed:
		case viewMoved:
			// Keys that store a reference name pass both names, with the new name first.
			return I18NMessages.getMessage((II18nMsg) key, new Object[] {newName,refName});
		default:
			return "UNKNOWN CODE";
		}
	}
	
	/**
	 * Maps the older codes 1 to 14 onto the keys in declaration order, so code n matches ordinal n
	 * minus 1; for example, 5 gives viewDeleted, whose ordinal is 4. Any other code gives null.
	 */
	private static ViewHistoryDataRecordKey adaptRecord(int key) {
		switch (key) {
		case 1:
			return ViewHistoryDataRecordKey.sectionCreated;
		case 2:
			return ViewHistoryDataRecordKey.sectionDeleted;
		case 3:
			return ViewHistoryDataRecordKey.sectionRenamed;
		case 4:
			return ViewHistoryDataRecordKey.viewCreated;
		case 5:
			return ViewHistoryDataRecordKey.viewDeleted;
		case 6:
			return ViewHistoryDataRecordKey.viewRenamed;
		case 7:
			return ViewHistoryDataRecordKey.viewMoved;
		case 8:
			return ViewHistoryDataRecordKey.lineRuleChanged;
		case 9:
			return ViewHistoryDataRecordKey.columnRuleChanged;
		case 10:
			return ViewHistoryDataRecordKey.variablesChanged;
		case 11:
			return ViewHistoryDataRecordKey.layoutChanged;
		case 12:
			return ViewHistoryDataRecordKey.subviewAdded;
		case 13:
			return ViewHistoryDataRecordKey.subviewRemoved;
		case 14:
			return ViewHistoryDataRecordKey.subviewRenamed;
		default:
			return null;
		}
	}
}
