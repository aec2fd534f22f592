package de.evbenia.model.metamodel.history;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Instances of this class register a change of the meta model for the admin history.
 * <p>
 * The message holds the change key and its parameters: the name of the type (or "Type.property")
 * first, then the values of the change. Only the message is stored.
 */
public class MMHistoryDataRecord implements IAdminHistoryDataRecord {

	public static final int TYPE = 3;
	private static final int VERSION2 = 0x81;

	/** When set, stored key ordinals from 13 on are shifted up by one while loading. */
	public static boolean bugfix = false;

	/** The change key with its parameters. */
	public final I18NMessage msg;

	/** The changed property, if any; not stored. */
	private PropertyDefinition pd;

	public MMHistoryDataRecord(MMChangeEventKey key, TypeDefinition td) {
		this.msg = new I18NMessage(key, td.getName());
	}

	public MMHistoryDataRecord(MMChangeEventKey key, TypeDefinition td, String[] values) {
		this(key, td);
		for (String value : values) {
			this.msg.addParameter(value);
		}
	}

	public MMHistoryDataRecord(MMChangeEventKey key, TypeDefinition td, int value) {
		this(key, td);
		this.msg.addParameter(value);
	}

	public MMHistoryDataRecord(MMChangeEventKey key, PropertyDefinition pd) {
		this.msg = new I18NMessage(key, getPath(pd));
		this.pd = pd;
	}

	public MMHistoryDataRecord(MMChangeEventKey key, PropertyDefinition pd, String[] values) {
		this(key, pd);
		for (String value : values) {
			this.msg.addParameter(value);
		}
	}

	public MMHistoryDataRecord(MMChangeEventKey key, PropertyDefinition pd, int value) {
		this(key, pd);
		this.msg.addParameter(value);
	}

	/** A change of a relation, given by both of its properties; the second may be null. */
	public MMHistoryDataRecord(MMChangeEventKey key, PropertyDefinition pd1, PropertyDefinition pd2) {
		this(key, pd1);
		this.msg.addParameter(pd2 != null ? getPath(pd2) : "");
	}

	private MMHistoryDataRecord(MMChangeEventKey key, List<Object> params) {
		this.msg = new I18NMessage(key, params);
	}

	private static String getPath(PropertyDefinition pd) {
		TypeDefinition owner = pd.getOwner();
		return (owner != null ? owner.getName() : "") + '.' + pd.getName();
	}

	/** @return the changed property; null for type changes and loaded records */
	public PropertyDefinition getPd() {
		return this.pd;
	}

	public static MMHistoryDataRecord load(DataInputStream in) throws IOException {
		int index = in.readByte();
		if (index != (byte) VERSION2) {
			return null;
		}
		index = in.readByte();
		if (bugfix && index >= 13) {
			index++;
		}
		MMChangeEventKey key = MMChangeEventKey.values()[index];
		int size = in.readInt();
		List<Object> params = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			params.add(in.readUTF());
		}
		return new MMHistoryDataRecord(key, params);
	}

	@Override
	public void marshal(DataOutputStream out) throws IOException {
		out.writeByte(VERSION2);
		out.writeByte(((MMChangeEventKey) this.msg.key).ordinal());
		List<Object> params = this.msg.params;
		out.writeInt(params != null ? params.size() : 0);
		if (params != null) {
			for (Object param : params) {
				// Null parameters are written as empty strings because writeUTF needs a value.
				out.writeUTF(param != null ? param.toString() : "");
			}
		}
	}

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public boolean isPublic() {
		return true;
	}

	@Override
	public String toString() {
		return this.msg.getText();
	}
}
