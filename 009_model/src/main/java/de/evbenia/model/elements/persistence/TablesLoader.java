/*
 * Loads the stored rows of every user type into the model, then turns the foreign keys collected
 * while reading into real references. setRepositoryPersistor must run before loadData, since it
 * creates the reader factory that readElements uses. loadData fills each type manager, and the
 * readers put related primary keys into each element's foreignKeys container. initializeData then
 * resolves those keys and initializes controlled paths, gathering every failure into one cover
 * message. Change record entries of type 1 are decoded into ModelChangeItem objects and passed to
 * the shared ChangeRecordUpdater; setting the disposed flag stops the loading loops early.
 */
package de.evbenia.model.elements.persistence;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Message;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ControlledPathManager;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.history.process.ChangeRecordUpdater;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.startup.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.InconsistentDataStructureException;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Data loader for loading user tables.
 */
public class TablesLoader implements IDataLoader {
	
	/** Reader factory for loading tables data. */
	private ReaderFactory factory;
	
	/** the model. */
	private final MetaModel mm;
	
	/** element manager. */
	private final ModelKernelManager mgr;
	
	/** The repository persistor. */
	private RepositoryPersistor pers;
	
	/** Applies change record items to the model. */
	private final ChangeRecordUpdater updater;

	/** Disposed. */
	private boolean disposed;
	
	/**
	 * Create a new tables loader.
	 */
	public TablesLoader(MetaModel mm, ModelKernelManager mgr) {
		this.mm = mm;
		this.mgr = mgr;
		updater = new ChangeRecordUpdater(mgr);
	}
	
	@Override
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
		// The factory depends on the persistor, so this call must come before loadData.
		factory = new ReaderFactory(pers);
	}

	@Override
	public double getPriorityLevel() {
		return 6d;
	}

	@Override
	public II18nMsg getLoadDescription() {
		return I18NKeys.tablesLoadTask;
	}

	@Override
	public II18nMsg getInitDescription() {
		return I18NKeys.tablesInitTask;
	}

	@Override
	public void dispose() {
		disposed = true;
	}

	@Override
	public void loadData() throws InconsistentDataStructureException {
		for (TypeDefinition td: mm.types) {
			final TypeManager tm = mgr.getTypeManager(td);
			// Type managers already marked dirty are not read from storage.
			if(!tm.isDirty())
				readElements(tm);
			// Disposal is only checked between types, so a type that has started reading is read
			// to the end.
			if (disposed)
				return;
		}
	}
	
	@Override
	public void initializeData() throws CompositeProblemException {
		
		// now do initialisation
		final Message problems = Message.createCoverMessage(this, new I18NWrapper("Some Relations could not be initialised."));

		
		// Relations are resolved before controlled paths are initialized. Failures from both go
		// into one message, which is raised with severity 5 only if it holds anything.
		initializeRelations(problems);
		try {
			ControlledPathManager.getDefault().intializeAllControlledPathsAfterLoading(mgr);
		} catch (CompositeProblemException e) {
			problems.add(e.getProblems());
		}
		
		if (!problems.isEmpty()) {
			problems.severity = 5;
			throw new CompositeProblemException(problems);
		}
	}
	
	
	
	/**
	 * Needs every type loaded first, because a key may point to an element of any type. Keys for a
	 * to-many property are appended to its list. For a to-one property, each key overwrites the
	 * last, so the last key wins. A to-one reverse property on the target is set back to this
	 * element; a to-many reverse is left unchanged here.
	 */
	public void initializeRelations(Message problems) {
		// now as all elements exist, load the relations
		for (TypeDefinition td: mm.types) {
			final TypeManager tm = mgr.getTypeManager(td);
			// iterate over elements
			for (TypedElement te: tm.getElements()) {
				// iterate over propdefs
				for (PropertyDefinition pd: td.propDefs.getElementsWithoutNew())
					if (!pd.getType().isBaseType()) {
						// this is a proper foreign key field
						List<Integer> fk = te.foreignKeys.getElements(pd);
						if (fk != null) {
							TypeManager rtm = mgr.getTypeManager(pd.getType()); 
							for (Integer i: fk) {
								// Returning here leaves the foreignKeys containers of unvisited
								// elements in place.
								if (disposed)
									return;
								TypedElement rte = rtm.getElement(i);
								if (rte == null) {
									// A key with no matching element is reported and skipped, and
									// the owning type manager is marked dirty.
									problems.addError(new I18NMessage(new I18NWrapper("Problem in " + te + "." + pd.getName() + ": Didn''t find " + rtm.getType().getName() + "(" + i +")"), new Object[0]), null);
									tm.markDirty();
								}
								else {
									if (pd.isToMany()) {
										List<IListEntry> list = ((PropertyList)te.getProperty(pd)).list;
										list.add(rte);
									}
									else 
										te.setProperty(pd, rte);
									if (pd.reverse != null && !pd.reverse.isToMany())
										rte.setProperty(pd.reverse, te);
								}
							}
						}
					}

				// finally delete the foreignkeys container
				te.foreignKeys = null;
			}
		}
	}

	@Override
	public IChangeItem readChangeRecordEntry(byte type, DataInputStream in) throws IOException, ApplyChangeRecordException {
		// Returning null leaves the entry to a loader that handles its type.
		if (type != 1)
			return null;
	
		ModelChangeItem item = new ModelChangeItem(mm);
		// The three leading ints come in this order: change type, type number, element number.
		item.changeType = in.readInt();
		item.tdNo = in.readInt();
		item.teNo = in.readInt();

		switch (item.changeType) {
		// Change types 11 and 12 carry only the three leading ints.
		case 11:
		case 12:
			// nothing more to do
			break;
		// The other types continue with an int property number. Next comes a boolean that, when
		// false, is followed by an int reference number, then the boolean after flag. Last comes a
		// boolean that, when false, is followed by the field value.
		default:
			// read property data
			item.pdNo = in.readInt();
			// read rel id
			if (!in.readBoolean())
				item.refNo = in.readInt();

			item.after = in.readBoolean();
			// read data entry
			if (!in.readBoolean())
				readFieldEntry(in, item, mm);
			break;
		} 
		return item;
	}

	@Override
	public boolean applyChangeItem(IChangeItem item, String userId, long lastModified) throws ApplyChangeRecordException {
		if (item instanceof ModelChangeItem) {
			updater.applyChangeItem((ModelChangeItem) item);
			// Returning true tells the caller the item was consumed, so no other loader has to try
			// it.
			return true;
		}
		else
			return false;
	}
	
	@Override
	public void finalizeChangeRecordReading() {
		updater.finalizeChangeRecordReading();
	}

	private void readElements(TypeManager tm) throws InconsistentDataStructureException {
		try {
			ITypedElementDataStreamReader reader;
			reader = factory.getDataReader(tm);
			// A null reader means this type has nothing stored to read.
			if (reader != null)
				reader.readElements();
		} catch (java.io.IOException e) {
			// a missing file is not a problem for a fresh repository
			if (e instanceof FileNotFoundException && pers != null && pers.fresh)
				return;
			// A missing file in a fresh repository is accepted silently; any other I/O failure is
			// wrapped.
			throw new InconsistentDataStructureException("Problem loading table data.", e);
		}
	}
	
	private void readFieldEntry(DataInputStream in, ModelChangeItem item, MetaModel mm) throws IOException, ApplyChangeRecordException {
		// The type and property must be found first, because the property's type decides how the
		// value bytes are laid out.
		TypeDefinition td = mm.getUserType(item.tdNo);
		if (td == null)
			throw new ApplyChangeRecordException(new StringBuilder("Didn't find: ").append(item.getBaseElementString()).toString());
		
		PropertyDefinition pd = td.getPropDef(item.pdNo);
		if (pd == null)
			throw new ApplyChangeRecordException(new StringBuilder("Didn't find: ").append(item.getPropertyString()).toString());
		
		TypeDefinition pType = pd.getType();
		if (!pType.isBaseType()) {
			// A relation is stored as the related element's int number, not as a field entry.
			item.relNo = in.readInt();
		}
		else { 
			// read value
			item.entry = readBaseType(in, pType);
			// A controlled path value is also kept in cPath.
			if (pType instanceof ControlledPathTypeDefinition)
				item.cPath = (ControlledPath)item.entry;
		}
	}
		
	private IFieldEntry readBaseType(DataInputStream in, TypeDefinition td) throws IOException {
		if (td instanceof ControlledPathTypeDefinition)
			return TypedElementDataStreamReaderV5.readControlledPath(in, (ControlledPathTypeDefinition)td);
		else
			return TypedElementDataStreamReaderV5.readBaseType(in, td);
	}
}
