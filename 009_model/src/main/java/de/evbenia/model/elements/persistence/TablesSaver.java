package de.evbenia.model.elements.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.IInterimFileContributor;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

/**
 * Data saver for user tables and their model change items.
 */
public class TablesSaver implements IDataSaver, IInterimFileContributor {
	
	/** Modelmanager, containing data to be persisted. */
	private final ModelKernelManager mgr;

	/** History manager receiving committed changes. */
	private ModelHistoryManager histMgr;

	/** The repository persistor. */
	private RepositoryPersistor pers;
	
	/** Writer for Type Manager data to binary form. */
	private TypedElementDataStreamWriter dataWriter;

	/** Create a new instance of TablesSaver. 
	 * @param mgr the model manager */
	public TablesSaver(ModelKernelManager mgr) {
		this.mgr = mgr;
	}
	
	@Override
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
	}

	public void setHistoryManager(ModelHistoryManager histMgr) {
		this.histMgr = histMgr;
	}

	@Override
	public double getPriorityLevel() {
		// user type tables
		return 6d;
	}

	@Override
	public II18nMsg getDescription() {
		return null;
	}

	@Override
	public BooleanExpression dirty() {
		return null;
	}

	@Override
	public boolean isFinalDirty() {
		return mgr.isFinalDirty();
	}
	
	@Override
	public void resetFinalDirty() {
		mgr.clearFinalDirty();
	}
	
	/**
	 * Collect the overall changes from the types.
	 * @return the changeItems.
	 */
	public List<ModelChangeItem> getChangeItems() {
		if (histMgr != null)
			return histMgr.collectOverallChanges();
		return Collections.emptyList();
	}
	
	/**
	 * Write the given model change item to the stream.
	 *
	 * @param item the item
	 * @param stream the stream
	 * @return <code>true</code>, if item was handled; <code>false</code>, if it was not
	 */
	@Override
	public boolean writeChangeItem(IChangeItem item, DataOutputStream stream) throws IOException {
		// Only type 1 items are model change items; other items are left to other savers.
		if (item.getType() != 1)
			return false;
		
		ModelChangeItem ci = (ModelChangeItem)item;
		try {
			// The item is built in a buffer, so the target stream receives it whole or not at all.
			// Every failure, including an unknown change type, reaches the caller as an
			// IOException.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			
			// Layout: changeType, tdNo, teNo. Types 13 to 15 add pdNo, ref, the after flag and
			// entry. TablesLoader.readChangeRecordEntry reads this same order.
			switch (ci.changeType) {
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				out.writeInt(ci.changeType);
				out.writeInt(ci.tdNo);
				out.writeInt(ci.teNo);

				switch (ci.changeType) {
				case 13:
				case 14:
				case 15:
					out.writeInt(ci.pdNo);
					final PropertyDefinition pd = ci.getProperty();
					// unknown property: nothing is written
					if (pd == null)
						return true;
					boolean isBase = pd.getType().isBaseType();
					
					// ref and entry share the property's base or relation encoding.
					writeFieldEntry(out, isBase, ci.ref);
					out.writeBoolean(ci.after);
					writeFieldEntry(out, isBase, ci.entry);
					break;
				default:
				}
				
				break;
				
			default:
				throw new RuntimeException(new StringBuilder("wrong change record type: ").append(ci.changeType).toString());
			}
			
			// everything set, now write to stream
			stream.write(bos.toByteArray());
			return true;
			
		} catch (Exception e) {
			// everything cancelled
			throw new IOException(new StringBuilder("Cannot write change item ").append(item).toString(), e);
		}
	}

	/**
	 * Commit changes to history.
	 * @param record the changes record
	 */
	@Override
	public void commitChanges(ChangeRecord record) {		
		// pass only model change items
		List<ModelChangeItem> changes = new ArrayList<>();
		// Only type 1 entries reach the history manager.
		for (IChangeItem c: record.getEntries()) {
			if (c.getType() == 1)
				changes.add((ModelChangeItem)c);
		}
		
		// allow changes to be processed by the history manager
		if (histMgr != null)
			histMgr.commitChanges(changes);
		
		// the save file at last if new changes acrued
		if (!record.isEmpty())
			saveToZip();
	}

	@Override
	public void saveData() {
		saveToZip();
	}

	/** Save dirty elements. */
	private void saveToZip() {
		// iterate over all the tm s
		for (TypeManager tm: mgr.getDirtyTypeManagers()) {
			// Table data is keyed by the type id as a decimal string, for example id 42 becomes
			// "42". Deletion below uses the same key.
			pers.setTableData(String.valueOf(tm.getType().id), marshal(tm));
		}
		for (int id: mgr.getTypesToBeDeleted()) {
			pers.deleteTableData(String.valueOf(id));
		}
	}

	/** Marshal a manager. 
	 * @param tm the manager
	 * @return the byte array */
	private byte[] marshal(final TypeManager tm) {
		return getDataWriter().writeElements(tm);
	}

	/**
	 * Gets the data writer.
	 *
	 * @return the data writer
	 */
	private TypedElementDataStreamWriter getDataWriter() {
		// Created lazily on first save and then reused for every type manager.
		if (dataWriter == null)
			dataWriter = new TypedElementDataStreamWriter();
		return dataWriter;
	}
	
	/**
	 * Write field entry.
	 *
	 * @param out the out
	 * @param isBase the is base
	 * @param value the entry
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void writeFieldEntry(DataOutputStream out, boolean isBase, IFieldEntry value) throws IOException {
		// A leading true marks an absent value. The reader checks this flag with !readBoolean()
		// before decoding.
		value = PropertyHandler.getCurrentEntry(value);
		if (value == null)
			out.writeBoolean(true);
		else {
			out.writeBoolean(false);
			if (isBase)
				TypedElementDataStreamWriter.writeBaseTypeValue(out, value);
			else
				TypedElementDataStreamWriter.writeRelatedElement(out, (TypedElement)value);
		}
	}
}
