package de.evbenia.model.history.persistence;

import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.collections.SortedMapOfLists;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.history.entities.DataRecord;
import de.evbenia.model.history.entities.DeletedProperty;
import de.evbenia.model.history.entities.ElementDataRecord;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.changeRecords.ChangeRecordPersistor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Keeps the data history: who changed which element or property value when.
 * <p>
 * Records are built from the model changes of each change record, the own ones as well as the
 * loaded ones, for types and properties with history enabled. They are kept by modifier
 * (time sorted) and by element and property, and stored in three parts: modifiers, element
 * creations/deletions and property changes.
 */
public class DataHistoryPersistor implements ChangeRecordPersistor.ICRListener {

	/** Whether any data history exists. */
	public static final BooleanProperty hasHistory = new SimpleBooleanProperty();

	private final Environment env;

	/** All records by modifier, in time order. */
	public final SortedMapOfLists<ModifierRecord, DataRecord> timeSorted = new SortedMapOfLists<>();

	/** Property records by type, element pk and property, each list in time order. */
	public final Map<TypeDefinition, Map<Integer, Map<PropertyDefinition, List<DataRecord>>>> propChanges = new HashMap<>();

	/** Modifiers by id while reading. */
	private final Map<Integer, ModifierRecord> modifiers = new HashMap<>();

	public DataHistoryPersistor(Environment env) {
		this.env = env;
	}

	// ------------------------------------------------------------ Recording

	/**
	 * Records the model changes of a change record.
	 */
	@Override
	public synchronized void addChanges(ChangeRecord record) {
		ModifierRecord modifier = new ModifierRecord(record.userId, record.date);
		for (IChangeItem item : record.getEntries()) {
			if (item.getType() != 1) {
				continue;
			}
			DataRecord data = createRecord(modifier, (ModelChangeItem) item);
			if (data != null) {
				addRecord(data);
			}
		}
	}

	private static DataRecord createRecord(ModifierRecord modifier, ModelChangeItem ci) {
		TypeDefinition td;
		try {
			td = ci.getTypeDef();
		} catch (RuntimeException e) {
			return null;
		}
		if (td == null) {
			return null;
		}
		switch (ci.changeType) {
		case 11:
		case 12:
			return td.history ? new ElementDataRecord(modifier, td, ci.teNo, ci.changeType + 10) : null;
		default:
		}
		PropertyDefinition pd = ci.getProperty();
		if (pd == null || pd.history == PropertyDefinition.HIST_NO) {
			return null;
		}
		int changeType;
		int refNo = -1;
		switch (ci.changeType) {
		case 13:
			changeType = 23;
			break;
		case 14:
			refNo = ci.ref != null ? ci.ref.pk : ci.refNo;
			changeType = refNo < 0 ? 24 : ci.after ? 28 : 27;
			break;
		case 15:
			changeType = 26;
			break;
		default:
			return null;
		}
		Object value;
		if (pd.getType().isBaseType()) {
			value = ci.entry != null ? ci.entry.getValue() : null;
		} else {
			IFieldEntry entry = ci.entry;
			value = entry instanceof TypedElement ? (Object) ((TypedElement) entry).pk : ci.relNo >= 0 ? (Object) ci.relNo : null;
		}
		DataRecord data = new DataRecord(modifier, changeType, td, ci.teNo, pd, value);
		data.refNo = refNo;
		return data;
	}

	/**
	 * Adds a record to the maps. For properties keeping only their last value, earlier
	 * records of the same element and property are dropped.
	 */
	private void addRecord(DataRecord data) {
		if (data.pd != null) {
			List<DataRecord> list = propChanges.computeIfAbsent(data.td, k -> new HashMap<>())
					.computeIfAbsent(data.pk, k -> new HashMap<>())
					.computeIfAbsent(data.pd, k -> new ArrayList<>());
			if (data.pd.history == PropertyDefinition.HIST_LAST) {
				for (DataRecord old : list) {
					List<DataRecord> mList = timeSorted.getElements(old.modifier);
					if (mList != null) {
						mList.remove(old);
					}
				}
				list.clear();
			}
			list.add(data);
			try {
				data.format();
			} catch (RuntimeException e) {
				// the plain value is shown then
			}
		}
		timeSorted.getList(data.modifier).add(data);
		timeSorted.sortKeys();
		hasHistory.set(true);
	}

	/**
	 * @return the time of the oldest modifier, or the current time without history
	 */
	public synchronized long getOldestModifierTime() {
		long oldest = new Date().getTime();
		for (Object o : timeSorted.keyList()) {
			if (o != null && ((ModifierRecord) o).time < oldest) {
				oldest = ((ModifierRecord) o).time;
			}
		}
		return oldest;
	}

	// ------------------------------------------------------------ Meta model changes

	/**
	 * The elements of a deleted type can no longer be looked up.
	 */
	public synchronized void typeDeleted(TypeDefinition td) {
		propChanges.remove(td);
	}

	/**
	 * The records of a deleted property keep its name and type name.
	 */
	public synchronized void propertyDeleted(PropertyDefinition pd) {
		DeletedProperty dpd = new DeletedProperty(pd.getName(), pd.getType().getName());
		for (DataRecord data : timeSorted.getAllElements()) {
			if (data.pd == pd) {
				data.pd = null;
				data.dpd = dpd;
			}
		}
		Map<Integer, Map<PropertyDefinition, List<DataRecord>>> byPk = propChanges.get(pd.getOwner());
		if (byPk != null) {
			for (Map<PropertyDefinition, List<DataRecord>> byPd : byPk.values()) {
				byPd.remove(pd);
			}
		}
	}

	/**
	 * The recorded values of a property are adapted to its new type.
	 */
	public synchronized void propTypeChanged(PropertyDefinition pd, TypeDefinition oldType) {
		if (!pd.getType().isBaseType() || !oldType.isBaseType()) {
			return;
		}
		for (DataRecord data : timeSorted.getAllElements()) {
			if (data.pd == pd && data.value != null) {
				IFieldEntry adapted = pd.adaptValue(data.value);
				data.value = adapted != null ? adapted.getValue() : null;
				try {
					data.format();
				} catch (RuntimeException e) {
					// the plain value is shown then
				}
			}
		}
	}

	// ------------------------------------------------------------ Reading

	/**
	 * Reads the modifiers: count, then id, user id, time and archive flag of each.
	 */
	public synchronized void readModifiers(InputStream stream) throws IOException {
		modifiers.clear();
		try (DataInputStream in = new DataInputStream(stream)) {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				ModifierRecord modifier = new ModifierRecord(in.readInt(), in.readUTF(), in.readLong(), in.readBoolean());
				modifiers.put(modifier.id, modifier);
			}
		}
	}

	/**
	 * Reads the element records: count, then modifier id, change type, type id and pk of each.
	 * Records of unknown types are skipped.
	 */
	public synchronized void readElementRecords(InputStream stream) throws IOException {
		MetaModel mm = getMetaModel();
		try (DataInputStream in = new DataInputStream(stream)) {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				ModifierRecord modifier = modifiers.get(in.readInt());
				int changeType = in.readInt();
				TypeDefinition td = mm != null ? mm.getUserType(in.readInt()) : null;
				int pk = in.readInt();
				if (td != null) {
					ElementDataRecord data = new ElementDataRecord(modifier, td, pk, changeType);
					data.isArchived = modifier != null && modifier.isArchived;
					addRecord(data);
				}
			}
		}
	}

	/**
	 * Reads the property records: count, then modifier id, change type, type id, pk, property id
	 * (-1 for a deleted one, followed by its name and type name), position and value of each.
	 */
	public synchronized void readPropertyChanges(InputStream stream) throws IOException {
		MetaModel mm = getMetaModel();
		try (DataInputStream in = new DataInputStream(stream)) {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				ModifierRecord modifier = modifiers.get(in.readInt());
				int changeType = in.readInt();
				TypeDefinition td = mm != null ? mm.getUserType(in.readInt()) : null;
				int pk = in.readInt();
				int pdNo = in.readInt();
				DeletedProperty dpd = pdNo < 0 ? new DeletedProperty(in.readUTF(), in.readUTF()) : null;
				int refNo = in.readInt();
				Object value = readValue(in);
				PropertyDefinition pd = td != null && pdNo >= 0 ? td.getPropDef(pdNo) : null;
				if (td != null && (pd != null || dpd != null)) {
					DataRecord data = new DataRecord(modifier, changeType, td, pk, pd, value);
					data.dpd = dpd;
					data.refNo = refNo;
					data.isArchived = modifier != null && modifier.isArchived;
					addRecord(data);
				}
			}
		}
	}

	private static Object readValue(DataInputStream in) throws IOException {
		switch (in.readByte()) {
		case 1:
			return in.readUTF();
		case 2:
			return in.readInt();
		case 3:
			return in.readDouble();
		case 4:
			return in.readBoolean();
		case 5:
			return in.readLong();
		case 6:
			return new Date(in.readLong());
		default:
			return null;
		}
	}

	// ------------------------------------------------------------ Writing

	/**
	 * Writes the modifiers, numbering them in time order.
	 */
	public synchronized byte[] writeModifiers() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		Object[] keys = timeSorted.keyList();
		out.writeInt(keys.length);
		for (int i = 0; i < keys.length; i++) {
			ModifierRecord modifier = (ModifierRecord) keys[i];
			modifier.id = i;
			out.writeInt(i);
			out.writeUTF(modifier.userID != null ? modifier.userID : "");
			out.writeLong(modifier.time);
			out.writeBoolean(modifier.isArchived);
		}
		out.close();
		return bos.toByteArray();
	}

	/**
	 * Writes the element records; {@link #writeModifiers()} must run first.
	 */
	public synchronized byte[] writeElementRecords() throws IOException {
		List<DataRecord> records = getRecords(true);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeInt(records.size());
		for (DataRecord data : records) {
			writeRecordHead(out, data);
		}
		out.close();
		return bos.toByteArray();
	}

	/**
	 * Writes the property records; {@link #writeModifiers()} must run first.
	 */
	public synchronized byte[] writePropertyValueRecords() throws IOException {
		List<DataRecord> records = getRecords(false);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeInt(records.size());
		for (DataRecord data : records) {
			writeRecordHead(out, data);
			if (data.pd != null) {
				out.writeInt(data.pd.id);
			} else {
				out.writeInt(-1);
				out.writeUTF(data.dpd.name != null ? data.dpd.name : "");
				out.writeUTF(data.dpd.typeName != null ? data.dpd.typeName : "");
			}
			out.writeInt(data.refNo);
			writeValue(out, data.value);
		}
		out.close();
		return bos.toByteArray();
	}

	/**
	 * The fields that element and property records share: modifier, change type, type and element.
	 */
	private static void writeRecordHead(DataOutputStream out, DataRecord data) throws IOException {
		out.writeInt(data.modifier != null ? data.modifier.id : -1);
		out.writeInt(data.changeType);
		out.writeInt(data.td.id);
		out.writeInt(data.pk);
	}

	private static void writeValue(DataOutputStream out, Object value) throws IOException {
		if (value == null) {
			out.writeByte(0);
		} else if (value instanceof Integer) {
			out.writeByte(2);
			out.writeInt((Integer) value);
		} else if (value instanceof Double) {
			out.writeByte(3);
			out.writeDouble((Double) value);
		} else if (value instanceof Boolean) {
			out.writeByte(4);
			out.writeBoolean((Boolean) value);
		} else if (value instanceof Long) {
			out.writeByte(5);
			out.writeLong((Long) value);
		} else if (value instanceof Date) {
			out.writeByte(6);
			out.writeLong(((Date) value).getTime());
		} else {
			out.writeByte(1);
			out.writeUTF(value.toString());
		}
	}

	/**
	 * @param elements true for element records, false for property records
	 * @return the records in time order
	 */
	private List<DataRecord> getRecords(boolean elements) {
		List<DataRecord> result = new ArrayList<>();
		for (Object key : timeSorted.keyList()) {
			List<DataRecord> list = timeSorted.getElements(key);
			if (list == null) {
				continue;
			}
			for (Iterator<DataRecord> it = list.iterator(); it.hasNext();) {
				DataRecord data = it.next();
				if ((data instanceof ElementDataRecord) == elements && data.td != null) {
					result.add(data);
				}
			}
		}
		return result;
	}

	private MetaModel getMetaModel() {
		MetaModelManager mmm = env != null ? (MetaModelManager) env.getComponent("MetaModelManager") : null;
		return mmm != null ? mmm.getMetaModel() : null;
	}
}
