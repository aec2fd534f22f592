package de.evbenia.admin.history.process;

import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Corresponding history data entry.
 */
public class AdminDataRecord implements IAdminHistoryDataRecord {

	/**
	 * Type byte written before each record; the loader picks the reader registered for this value.
	 */
	public static final int TYPE = 1;

	/**
	 * Leading marker byte of records that store the ordinal of their
	 * {@link AdminDataRecordKey} in the following byte.
	 */
	private static final int VERSION2 = 0x81;

	public final AdminDataRecordKey key;

	private String param0;

	private String param1;

	public AccessRule rule;

	private boolean bool;

	/** For internal use only of the administration history. */
	public String elementName;

	/**
	 * @param key The {@link AdminDataRecordKey}.
	 * @param rule The corresponding rule.
	 */
	public AdminDataRecord(AdminDataRecordKey key, AccessRule rule) {
		this.key = key;
		this.rule = rule;
	}

	/**
	 * @param key The {@link AdminDataRecordKey}.
	 * @param rule The corresponding rule.
	 * @param param0 Corresponding name.
	 */
	public AdminDataRecord(AdminDataRecordKey key, AccessRule rule, String param0) {
		this.key = key;
		this.rule = rule;
		this.param0 = param0;
	}

	/**
	 * @param token The {@link AdminDataRecordKey}.
	 * @param param0 A {@link String}.
	 */
	public AdminDataRecord(AdminDataRecordKey token, String param0) {
		this.key = token;
		this.param0 = param0;
	}

	/**
	 * @param token The {@link AdminDataRecordKey}.
	 * @param bool A {@link Boolean}.
	 */
	public AdminDataRecord(AdminDataRecordKey token, boolean bool) {
		this.key = token;
		this.bool = bool;
	}

	/**
	 * @param token The {@link AdminDataRecordKey}.
	 * @param bool A {@link Boolean}.
	 * @param param0 A {@link String}.
	 */
	public AdminDataRecord(AdminDataRecordKey token, boolean bool, String param0) {
		this.key = token;
		this.bool = bool;
		this.param0 = param0;
	}

	/**
	 *
	 * @param token The {@link AdminDataRecordKey}.
	 * @param param0 A {@link String}.
	 * @param param1 A {@link String}.
	 */
	public AdminDataRecord(AdminDataRecordKey token, String param0, String param1) {
		this.key = token;
		this.param0 = param0;
		this.param1 = param1;
	}


	/**
	 * Loads the data from the stream.
	 * @return A new record instance.
	 */
	public static AdminDataRecord load(DataInputStream in) throws IOException {
		// A record starts either with the VERSION2 marker followed by the key ordinal, or with a
		// single older type byte that adaptRecord maps.
		int index = in.readByte();
		AdminDataRecordKey key = null;

		// readByte sign-extends, so the marker arrives as -127. The cast makes the constant match,
		// while comparing with 0x81 (129) never would.
		if (index != (byte) VERSION2) {
			key = adaptRecord(index);
			if (key == null) {
				return null;
			}
		} else {
			index = in.readByte();
			// With bugfix set, a stored ordinal of 13 loads as 14 (ruleNew), 14 as 15, and so on,
			// so ruleSequence cannot be read from this format.
			if (bugfix && index >= 13) {
				index++;
			}
			// Ordinals are what is stored, so reordering or inserting enum constants changes the
			// meaning of existing files.
			key = AdminDataRecordKey.values()[index];
		}
		// Each case must read exactly the fields marshal writes for the same key, in the same
		// order.
		switch (key) {
		case roleSequence:
		case userSequence:
		case groupSequence:
			return key.createRecord();
		case roleNew:
		case roleRemoved:
		case userNew:
		case userDataChange:
		case userRemoved:
		case groupNew:
		case groupRemoved:
			return key.createRecord(in.readUTF());
		case roleNameChange:
		case groupNameChange:
		case assignedUserRole:
		case removedUserRole:
		case assignedGroupRole:
		case removedGroupRole:
			return key.createRecord(in.readUTF(), in.readUTF());
		case userDataChangeWpers:
			return key.createRecord(in.readUTF(), in.readBoolean());
		case ruleNew:
		case ruleRemoved:
			AdminDataRecord record2 = key.createRecord(in.readUTF());
			record2.rule = readAccessRule(in);
			return record2;

		case rulePrivilegeSet:
			record2 = key.createRecord();
			record2.rule = readAccessRule(in);
			return record2;
		// ruleSequence ends up here and loads as null; the loader drops null records.
		default:
			return null;
		}
	}

	/**
	 * Maps the type byte of records without the version marker to its key.
	 */
	private static AdminDataRecordKey adaptRecord(int key) {
		// Older type bytes are the ordinal plus one, e.g. 3 gives roleNameChange (ordinal 2). Byte
		// 14 would be ruleSequence and yields null.
		switch (key) {
		case 1:
			return AdminDataRecordKey.roleSequence;
		case 2:
			return AdminDataRecordKey.roleNew;
		case 3:
			return AdminDataRecordKey.roleNameChange;
		case 4:
			return AdminDataRecordKey.roleRemoved;
		case 5:
			return AdminDataRecordKey.userSequence;
		case 6:
			return AdminDataRecordKey.userNew;
		case 7:
			return AdminDataRecordKey.userDataChange;
		case 8:
			return AdminDataRecordKey.userDataChangeWpers;
		case 9:
			return AdminDataRecordKey.userRemoved;
		case 10:
			return AdminDataRecordKey.groupSequence;
		case 11:
			return AdminDataRecordKey.groupNew;
		case 12:
			return AdminDataRecordKey.groupNameChange;
		case 13:
			return AdminDataRecordKey.groupRemoved;
		case 14:
			return null;
		case 15:
			return AdminDataRecordKey.ruleNew;
		case 16:
			return AdminDataRecordKey.rulePrivilegeSet;
		case 17:
			return AdminDataRecordKey.ruleRemoved;
		case 18:
			return AdminDataRecordKey.assignedUserRole;
		case 19:
			return AdminDataRecordKey.removedUserRole;
		case 20:
			return AdminDataRecordKey.assignedGroupRole;
		case 21:
			return AdminDataRecordKey.removedGroupRole;
		default:
			return null;
		}
	}

	private static AccessRule readAccessRule(DataInputStream in)
			throws IOException {
		AccessRule rule = new AccessRule();
		rule.key = in.readShort();
		// readShort is signed; adding 65536 restores the unsigned range 0..65535, e.g. -1 becomes
		// 65535.
		if (rule.key < 0) {
			rule.key += 65536;
		}
		rule.type = in.readByte();
		rule.setPrivilege(in.readByte());
		return rule;
	}

	@Override
	public void marshal(DataOutputStream out) throws IOException {
		out.writeByte(VERSION2);
		// The ordinal has to fit the single byte that load reads back; the enum has 21 constants.
		out.writeByte(key.ordinal());

		switch (key) {
		case roleSequence:
		case userSequence:
		case groupSequence:
			return;
		case roleNew:
		case roleRemoved:
		case userNew:
		case userDataChange:
		case userRemoved:
		case groupNew:
		case groupRemoved:
			out.writeUTF(param0);
			break;

		case roleNameChange:
		case groupNameChange:
		case assignedUserRole:
		case removedUserRole:
		case assignedGroupRole:
		case removedGroupRole:
			out.writeUTF(param0);
			out.writeUTF(param1);
			break;
		case userDataChangeWpers:
			out.writeUTF(param0);
			out.writeBoolean(bool);
			break;
		// No break here: ruleNew and ruleRemoved write their name, then fall through and write the
		// rule like rulePrivilegeSet.
		case ruleNew:
		case ruleRemoved:
			out.writeUTF(param0);
		case rulePrivilegeSet:
			writeAccessRule(out);
			break;
		}
	}

	private void writeAccessRule(DataOutputStream out) throws IOException {
		// writeShort keeps only the low 16 bits, which readAccessRule reads back as 0..65535.
		out.writeShort(rule.getKey());
		out.writeByte(rule.type);
		out.writeByte(rule.getPrivilege());
	}

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public boolean isPublic() {
		return true;
	}

	/**
	 * Only role, user and group sequence keys count; ruleSequence does not.
	 */
	public boolean isSequenceChange() {
		switch (key) {
		case roleSequence:
		case userSequence:
		case groupSequence:
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		I18NContributedKey key = new I18NContributedKey("AdminDataRecordKey." + this.key.name());
		if (rule != null) {
			// The unit name falls back to elementName, which the loader sets for rules whose unit
			// was deleted, and then to "NO UNIT".
			String unit = rule.getUnit() != null ? rule.getUnit().toString() : elementName != null ? elementName : "NO UNIT";
					if (this.key == AdminDataRecordKey.rulePrivilegeSet) {
						return I18NMessages.getMessage(key, unit, rule.getPrivilege());
					} else if (this.key == AdminDataRecordKey.ruleNew) {
						return I18NMessages.getMessage(key, unit, this.param0, rule.getPrivilege());
					} else {
						return I18NMessages.getMessage(key, unit, this.param0);
					}
		} else {
			if (this.key == AdminDataRecordKey.userDataChangeWpers) {
				return I18NMessages.getMessage(key, param0, bool);
			} else {
				return I18NMessages.getMessage(key, param0, param1);
			}
		}
	}

	/** When set, stored key ordinals from 13 on are shifted up by one while loading. */
	public static boolean bugfix = false;

}
