/*
 * Persists the application's repository as one in-memory zip archive, which is loaded at start-up
 * and written back on save, and coordinates the registered data loaders and savers around it. At
 * start, start() hooks listeners, loads the zip through the structure policy and runs every loader
 * on a background task; a change trigger then fires, and in multi-user mode the change-record
 * persistor starts. Saving collects change items from the savers into a ChangeRecord and lets
 * every saver commit it. In single-user conditions it also rewrites the zip, keeping a ".old" copy
 * and, in multi-user mode, a use-old tag until the write succeeds. A "timestamp" entry of a long
 * state id, an int version and a login-mode byte identifies each written state.
 */
package de.evbenia.startup.persistence.repository;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.license.LicenseException;
import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.services.IAboutToCloseHandler;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ZipPersistor;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.NoSuccessfulInitException;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.changeRecords.ChangeRecordPersistor;
import de.evbenia.startup.persistence.policies.RepositoryStructurePolicy;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.zip.ZipInputStream;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Registered as an application component with priority 0 and as a close handler, so a pending
 * final save runs before the application closes.
 */
public class RepositoryPersistor implements IApplicationComponent, IAboutToCloseHandler {

	private static final boolean PERFORMANCE_TEST = false;
	public static final boolean DIRTY_DEBUG = false;

	public Environment env;	
	public boolean isServer;
	private IVersionProvider versionProvider;
	private IMultiUserHandler multiUserHandler;
	private List<IDataLoader> loaders = new ArrayList<IDataLoader>();
	public List<IDataSaver> savers = new ArrayList<IDataSaver>();
	private IHistoryCollector historyCollector;
	/**
	 * Each registered saver's dirty expression is put into this binding, keyed by that saver.
	 * hookListeners binds UndoService's saversDirty to it.
	 */
	public final MappingBooleanBinding dirty = new MappingBooleanBinding(this, "dirty", false);
	public final List<IInterimFileContributor> interimFileContributors = new ArrayList<IInterimFileContributor>();
	public final ZipPersistor zip = new ZipPersistor();
	/**
	 * Created lazily and only in multi-user mode, so it stays null in single-user runs; callers
	 * check it for null before use.
	 */
	private ChangeRecordPersistor cPers;
	public boolean fresh;
	/**
	 * Random in 0..999999 from initialize until a repository "timestamp" entry overrides it. A
	 * fresh value is drawn on every zip write.
	 */
	public long stateId;

	public BooleanProperty saving = new SimpleBooleanProperty();

	public final MappingBooleanBinding longLastingLoadFinished = new MappingBooleanBinding(null, "", true);

	public boolean isDirty() {
		return dirty.get();
	}

	private boolean isSaving() {
		return saving.get();
	}

	/**
	 * Returns true after telling the user to wait, so a caller can abort its action while a save
	 * is running.
	 */
	public boolean checkForSaving()
	{
		if (isSaving()) {
			Logger.showMessage(I18NKeys.pleaseWaitForSaving);
			return true;
		}
		return false;
	}

	private ChangeRecordPersistor getChangeRecordPersistor() {
		// Outside multi-user mode this returns null (or an instance created earlier), so callers
		// such as hookTester assume multi-user mode.
		if ((cPers == null) && AccessControlObservables.isMultiUserMode()) {
			cPers = new ChangeRecordPersistor(this);
		}
		return cPers;
	}

	public final ChangeTrigger<Void> dataLoadingFinished = new ChangeTrigger<>();

	@Override
	public String getId() { return "RepositoryPersistor"; }

	@Override
	public double getPriorityLevel() { return 0; }

	@Override
	public void initialize(Environment env) {
		this.env = env;
		// A null environment leaves env null, which start() and the save paths dereference, so
		// such an instance must not be started.
		if (env != null) {
			versionProvider = env.policy;
			stateId = (long) (Math.random() * 1000000d);
		}
	}

	@Override
	public void start() throws Exception {
		hookListeners();
		// Zip and loaders are touched only when the policy reports a successful init; otherwise
		// nothing is loaded and dataLoadingFinished never fires.
		if (env.policy.init()) {
			loadZipFile();
			loadData();
		}
	}

	public void waitForUpdateChangeRecords() throws Exception 
	{
		if (cPers != null) {
			cPers.waitForUpdateChangeRecords();
		}
	}
	
	public void waitForInitialCRLoading(final Task task) throws Exception {
		cPers.waitForInitialCRLoading(task);
	}
	
	@Override
	public void aboutToClose() {

		// Nothing is saved on close when UndoService forbids saving, e.g. after a license size
		// failure or a failed save.
		if (! UndoService.getDefault().canSave()) {
			return;
		}
		if (! isSaving()) {
			Task task = new Task(I18NKeys.closeApplication, true) {
				@Override
				public void execute() {
					try {
						checkAndReconcile(this);
					} catch (Exception e) {
						Logger.showError(this, I18NKeys.saveProblem, e);
					}
				}
			};
			// The save runs on its own thread, but join blocks the closing caller until it ends,
			// so the application cannot exit mid-write.
			ExecutionEngine.runInNewThread(task);
			ExecutionEngine.join(task);
		}
	}

	/**
	 * Chooses between a full save and a final single-user write. Example: on a client (isServer
	 * false) with one saver reporting isFinalDirty, save stays false and finalSave is true, so
	 * only doSaveWhenSingleUser runs. On a server with any dirty saver, doSaveData runs, and it
	 * also writes the file.
	 */
	public void checkAndReconcile(Task task) throws Exception 
	{
		try {
			saving.set(true);
			boolean finalSave = false;
			boolean save = false;
			for (IDataSaver saver : savers){
				finalSave |= saver.isFinalDirty();
				save |= isServer && saver.isDirty();
			}
			if (save)
			{
				doSaveData(task);
			}
			else if (finalSave) {
				doSaveWhenSingleUser(task);
			}
		}
		finally
		{
			// Cleared in finally so a failed save does not leave saving stuck at true, which would
			// block later saves and the close-time save.
			saving.set(false);
		}
	}

	@Override
	public void dispose() {
		// Each loader is disposed on its own so that one failing loader is only logged and does
		// not stop the others.
		for (int i=0; i<loaders.size(); i++) {
			IDataLoader loader = loaders.get(i);
			try {
				loader.dispose();
			} catch (Exception e) {
				Logger.logInternalError(this, "Problem during disposal of " + loader, e);
			}
		}
		zip.clear();
		loaders.clear();
		savers.clear();
		dirty.clear();
		if (cPers != null) {
			cPers.dispose();
		}
	}

	private void hookListeners() {
		UndoService.getDefault().saversDirty.bind(dirty);
		// This covers a switch into multi-user mode after loading has finished. If loading is
		// still running, the loadData task starts the change-record persistor itself.
		AccessControlObservables.loginMode.addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number loginMode) {
				if (dataLoadingFinished.getCount() > 0) { // Data loading already finished
					if (AccessControlObservables.isMultiUserMode()) {
						// The listener removes itself on the first multi-user change after
						// loading, so the persistor is started at most once from here.
						observable.removeListener(this);
						getChangeRecordPersistor().started.set(true);
					}
				}
			}
		});
	}

	public void hookTester(Consumer<Void> consumer) {
		getChangeRecordPersistor().hookTester(consumer);
	}

	public void registerCRListener(ChangeRecordPersistor.ICRListener crListener) {
		getChangeRecordPersistor().registerCRListener(crListener);
	}

	public void setVersionProvider(IVersionProvider versionProvider) {
		this.versionProvider = versionProvider;
	}

	public void setMultiUserHandler(IMultiUserHandler multiUserHandler) {
		this.multiUserHandler = multiUserHandler;
	}

	/**
	 * Keeps savers sorted by ascending priority level. A saver goes before the first saver with a
	 * strictly higher level, so equal levels keep registration order. Example: levels [1, 3], then
	 * 2 is inserted at index 1, and a later 3 is appended after the existing 3.
	 */
	public void registerDataSaver(IDataSaver saver) {
		double level = saver.getPriorityLevel();
		boolean success = false;
		for (int i=0; i<savers.size(); i++) {
			double ref = savers.get(i).getPriorityLevel();
			if (level < ref) {
				savers.add(i, saver);
				saver.setRepositoryPersistor(this);
				success = true;
				break;
			}
		}
		if (! success) {
			savers.add(saver);
		}
		BooleanExpression saverDirty = saver.dirty();
		// Savers with a null dirty expression take no part in the combined dirty binding.
		if (saverDirty != null) {
			dirty.put(saver, saverDirty);
		}
		saver.setRepositoryPersistor(this);
	}

	public void registerInterimFileContributor(IInterimFileContributor contributor) {
		interimFileContributors.add(contributor);
	}

	/**
	 * Same ordering rule as for savers: ascending level, ties in registration order. That order is
	 * the order in which loadData loads and initializes.
	 */
	public void registerDataLoader(IDataLoader loader) {
		double level = loader.getPriorityLevel();
		for (int i=0; i<loaders.size(); i++) {
			double ref = loaders.get(i).getPriorityLevel();
			if (level < ref) {
				loaders.add(i, loader);
				loader.setRepositoryPersistor(this);
				return;
			}
		}
		loaders.add(loader);
		loader.setRepositoryPersistor(this);
	}

	public IDataLoader getLoader(Class<?> clazz) {
		for (IDataLoader loader : loaders) {
			// Exact class match, so subclasses are not found here; getAllLoaders uses
			// isAssignableFrom to include them.
			if (loader.getClass() == clazz) {
				return loader;
			}
		}
		return null;
	}

	public List<IDataLoader> getAllLoaders(Class<?> clazz) {
		List<IDataLoader> loaders = new ArrayList<IDataLoader>();
		for (IDataLoader loader : this.loaders) {
			if (clazz.isAssignableFrom(loader.getClass())) {
				loaders.add(loader);
			}
		}
		return loaders;
	}

	public void registerHistoryCollector(IHistoryCollector historyCollector) {
		this.historyCollector = historyCollector;
	}

	/**
	 * Picks the repository file to read. If the use-old tag exists, the ".old" copy left by an
	 * interrupted save must be used, and it is an error when it is missing. Otherwise the main
	 * file is used, falling back to ".old" when it is absent. Errors from exists() count as "does
	 * not exist".
	 */
	public static Resource getAppJcmrResource(RepositoryStructurePolicy policy) throws NoSuccessfulInitException, IOException
	{
		Resource zipFile = policy.getAppJcmrResource(false); 
		Resource useOldResource = policy.getUseOldTagResource();
		boolean exists = false;
		try {
			exists = useOldResource.exists();
		} catch (IOException noneOrMultipleIgnored) { }
		if (exists) {
			zipFile = new Resource(zipFile.host, zipFile.path + "." + "old");
			try {
				exists = zipFile.exists();
			} catch (IOException noneOrMultipleIgnored) { }
			if (! exists) {
				throw new NoSuccessfulInitException(new I18NWrapper("Problem reading " + zipFile.path + ": --> " + "use_old.tag" + " exists, but no old file."), true);
			}
		}
		else {
			try {
				exists = zipFile.exists();
			} catch (IOException noneOrMultipleIgnored) { }
			if (! exists) {
				// This fallback may not exist either. loadZipFile then ignores a
				// FileNotFoundException and the zip stays empty.
				zipFile = new Resource(zipFile.host, zipFile.path + "." + "old");
			}
		}
		return zipFile;
	}

	public boolean hasRepositoryFile() {
		return ! zip.isEmpty();
	}

	public void loadZipFile() throws IOException, InconsistentDataStructureException, NoSuccessfulInitException {
		// Loads only once; a zip that is already populated is kept.
		if (zip.isEmpty()) {
			try {
				Resource zipFile = getAppJcmrResource(env.policy);
				InputStream in = zipFile.getInputStream();
				// in.available() serves as the repository size for the license check.
				int size = in.available();
				try {
					ILicenseInfo license = AccessControlObservables.license.get();
					if (license != null) {
						license.checkRepositorySize(size);
					}
				} catch (LicenseException e) {
					// The license's size-warning function decides whether the overrun is only a
					// warning. When it returns false, saving is disabled for the session, but
					// loading goes on.
					if (! AccessControlObservables.license.get().checkSizeWarning().<LicenseException, Boolean>apply(e)) {
						UndoService.getDefault().disallowSave();
					}
				}
				ZipInputStream zis = new ZipInputStream(in);
				zip.populate(zis);
				if (versionProvider != null) {
					versionProvider.checkVersion(getVersion());
				}
				// The state id is taken from the loaded "timestamp" entry, so it matches the file
				// on disk.
				stateId = getRepositoryStateID();
			} catch (FileNotFoundException ignored) { }
		}
	}

	private void loadData() {
		ExecutionEngine.runInNewThread(new Task(I18NKeys.loadData, true) {

			@Override
			public void execute() {
				
				// Index loop over loaders in priority order. An IOException ends the application
				// through emergencyExit unless the ignore-problems flag is set, in which case it
				// is shown and the next loader runs.
				for (int i=0; i<loaders.size(); i++) {
					try {
						IDataLoader loader = loaders.get(i);
						(new java.util.Date()).getTime();
						setMsg(loader.getLoadDescription());
						loader.loadData();
					} catch (IOException e) { 
						if (! SystemConfigManager.getDefault().shallIgnoreCRProblems()) {
							StartUpManager.getDefault().emergencyExit(e);
							return;
						}
						Logger.showError(this, new I18NWrapper("Problems loading data (but ignoreProblems flag set)"), e);
					}
				}
				// All loaders must have loaded before any of them initializes, because
				// initialization starts only after the first loop.
				try {
					for (IDataLoader loader : loaders) {
						try {
							(new java.util.Date()).getTime();
							setMsg(loader.getInitDescription());
							loader.initializeData();
						}
						catch (CompositeProblemException e) {
							Message problems = e.getProblems();
							// Only CANCEL-severity problems are fatal; other severities are just
							// logged and initialization continues.
							if (problems.severity == Message.CANCEL) {
								if (env.policy == null) {
									e.printStackTrace();
								}
								if (! SystemConfigManager.getDefault().shallIgnoreCRProblems()) {
									StartUpManager.getDefault().emergencyExit(e);
									return;
								}
								Logger.showError(this, new I18NWrapper("Problems loading data (but ignoreProblems flag set)"), e);
							}
							else {
								Logger.logMessage(problems);
							}
						}
					}
					// Fired on yet another thread, after every loader has initialized, so
					// listeners to dataLoadingFinished see fully loaded data.
					ExecutionEngine.runInNewThread(() -> {
						dataLoadingFinished.changed(true);
						if (AccessControlObservables.isMultiUserMode()) {
							getChangeRecordPersistor().started.set(true);
						}
					});
				} catch(Exception e) {
					e.printStackTrace();
					if (! SystemConfigManager.getDefault().shallIgnoreCRProblems()) {
						StartUpManager.getDefault().emergencyExit(e);
						return;
					}
					Logger.showError(this, new I18NWrapper("Problems loading data (but ignoreProblems flag set)"), e);
				}
			}
		});
	}

	/**
	 * The first loader that recognizes the type byte returns the item; null means no loader knows
	 * it.
	 */
	public IChangeItem readChangeRecordEntry(byte type, DataInputStream in) throws IOException, ApplyChangeRecordException {
		for (IDataLoader loader : loaders) {
			IChangeItem item = loader.readChangeRecordEntry(type, in);
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Every loader receives every item, so each loader must ignore items that are not its own.
	 */
	public void applyChangeItem(IChangeItem entry, String userId, long lastModified) throws ApplyChangeRecordException {
		for (IDataLoader loader : loaders) {
			loader.applyChangeItem(entry, userId, lastModified);
		}
	}

	public void finalizeChangeRecordReading() {
		for (IDataLoader loader : loaders) {
			loader.finalizeChangeRecordReading();
		}
	}

	public String getMetaModel() throws FileNotFoundException {
		return zip.getAsString("MetaModel.xml");
	}

	public String getSections() throws FileNotFoundException {
		return zip.getAsString("ViewSections.xml");
	}

	/**
	 * A missing table entry yields null instead of an exception.
	 */
	public InputStream getTableData(String typeName) {
		try {
			return zip.getAsInputStream(getTypeFileName(typeName));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Matches on the bare suffix with no dot, so entry names are pushed in zip order and the last
	 * match ends up on top of the stack.
	 */
	public Stack<String> getTableDescriptionFiles() {
		Stack<String> names = new Stack<String>();
		for (String entry : zip.getEntryNames()) {
			if (entry.endsWith("view")) {
				names.push(entry);
			}
		}
		return names;
	}

	public Stack<String> getReportDescriptionFiles() {
		Stack<String> names = new Stack<String>();
		for (String entry : zip.getEntryNames()) {
			if (entry.endsWith("report")) {
				names.push(entry);
			}
		}
		return names;
	}

	public Stack<String> getFormDescriptionFiles() {
		Stack<String> names = new Stack<String>();
		for (String entry : zip.getEntryNames()) {
			if (entry.endsWith("form")) {
				names.push(entry);
			}
		}
		return names;
	}

	public String getTableDescription(String name) {
		try {
			return zip.getAsString(FileUtil.appendExtension(name, "view"));
		} catch (IOException e) {
			return null;
		}
	}

	public String getReportDescription(String name) {
		try {
			return zip.getAsString(FileUtil.appendExtension(name, "report"));
		} catch (IOException e) {
			return null;
		}
	}

	public String getFormDescription(String name) {
		try {
			return zip.getAsString(FileUtil.appendExtension(name, "form"));
		} catch (IOException e) {
			return null;
		}
	}

	public String getVariables() throws FileNotFoundException {
		return zip.getAsString("Variables.xml");
	}

	public String getParametricFilters() throws FileNotFoundException {
		return zip.getAsString("ParametricFilters.xml");
	}

	public String getViewFilters() throws FileNotFoundException {
		return zip.getAsString("ViewFilters.xml");
	}

	public InputStream getAccessGroupData() throws FileNotFoundException {
		return zip.getAsInputStream("AccessGroup.dat");
	}

	public InputStream getUsersData() throws FileNotFoundException {
		return zip.getAsInputStream("Users.dat");
	}

	public InputStream getRolesData() throws FileNotFoundException {
		return zip.getAsInputStream("Roles.dat");
	}

	public InputStream getHistoryModifiers() throws FileNotFoundException {
		return zip.getAsInputStream("modifiers.history");
	}

	public InputStream getHistoryCreatesDeletes() throws FileNotFoundException {
		return zip.getAsInputStream("createsDeletes.history");
	}

	public InputStream getHistoryProperties() throws FileNotFoundException {
		return zip.getAsInputStream("propChanges.history");
	}

	public InputStream getAdminHistory() throws FileNotFoundException {
		return zip.getAsInputStream("adminChanges.history");
	}

	/**
	 * Reads only the leading long of "timestamp". Without that entry the current random stateId is
	 * kept.
	 */
	private long getRepositoryStateID() {
		try {
			DataInputStream in = new DataInputStream(zip.getAsInputStream("timestamp"));
			return in.readLong();
		} catch (IOException ignored) {
			return this.stateId;
		}
	}

	/**
	 * Reads the state id from the separate state-id resource that writeZipFile writes in
	 * multi-user mode; -1 when it cannot be read.
	 */
	public long getIDFileStateID() {
		try (DataInputStream in = new DataInputStream(env.policy.getStateIdResource().getInputStream())) {
			return in.readLong();
		} catch (IOException ignored) {
			return -1;
		}
	}

	/**
	 * Timestamp layout: 8-byte state id, then a 4-byte version. An entry shorter than 12 bytes
	 * gives EOFException. A version of -1 is what setTimeStamp writes when no version provider is
	 * set, and both cases count as "no version".
	 */
	public int getVersion() throws InconsistentDataStructureException
	{
		DataInputStream in = null;
		try {
			in = new DataInputStream(zip.getAsInputStream("timestamp"));
		} catch (IOException e) {
			throw new InconsistentDataStructureException("No version found, because no zip entry found.");
		}
		try {
			in.readLong();
			int version = in.readInt();
			if (version == -1)
			{
				throw new InconsistentDataStructureException("No version set in repository file.");
			}
			return version;
		} catch (IOException e) {
			if (e instanceof EOFException) {
				throw new InconsistentDataStructureException("No version set in repository file.");
			}
			throw new InconsistentDataStructureException("No version set in repository file.", e);
		}
	}

	/**
	 * The login-mode byte follows the long and the int, at offset 12, so a complete timestamp
	 * entry is 13 bytes.
	 */
	public byte getLoginMode() throws InconsistentDataStructureException
	{
		DataInputStream in = null;
		try {
			in = new DataInputStream(zip.getAsInputStream("timestamp"));
		} catch (IOException e) {
			throw new InconsistentDataStructureException("No login mode found, because no zip entry found.");
		}
		try {
			in.readLong();
			in.readInt();
			byte mode = in.readByte();
			if (mode == -1)
			{
				throw new InconsistentDataStructureException("No login mode set in repository file.");
			}
			return mode;
		} catch (IOException e) {
			if (e instanceof EOFException) {
				throw new InconsistentDataStructureException("No login mode set in repository file.");
			}
			throw new InconsistentDataStructureException("No login mode set in repository file.", e);
		}
	}

	/*
	 * 
	 * Saving
	 * 
	 * 
	 */	

	public synchronized void saveData() {
		// saving is set before the task starts, so a second call during a running save is ignored.
		// doSaveData resets the flag in its finally block.
		if (! isSaving()) {
			saving.set(true);
			ExecutionEngine.runInNewThread(new Task(I18NKeys.saveChanges, true) {

				@Override
				public void execute() {
					doSaveData(this);
				}
			});
		}
	}

	public void doSaveData(Task task) 
	{
		ChangeRecord record = null;
		try {
			// When readyToSave is false nothing is collected or written, yet saving is still
			// reset.
			if (AccessControlObservables.readyToSave.get())
			{
				// Waits for pending change-record updates, then blocks further updates so that
				// incoming records do not interleave with this save.
				if (cPers != null) {
					cPers.waitForUpdateChangeRecords();
					cPers.canUpdate = false;
				}

				record = new ChangeRecord();

				for (IDataSaver saver : savers) {
					try {
						List<? extends IChangeItem> entries =  saver.getChangeItems();
						if (entries != null) {
							for (IChangeItem entry : entries) {
								record.add(entry);
							}
						}
					} catch (Exception e) {
						// Any failure in one saver aborts the whole save; the outer catch then
						// disables further saves.
						throw new InconsistentDataStructureException("Could not create a change record entry in " + saver.getClass().getSimpleName(), e);
					}
				}
				record.userId = env.policy.userId;
				// -1 when the state-id resource is unreadable.
				record.state = getIDFileStateID();
				record.date = (new Date()).getTime();
				record.index = env.policy.userId + ((int) (Math.random()*10000)); // user id plus random suffix
				// setTimeStamp draws state ids below 1000000, so a larger value read from the
				// state file replaces the current time as the record date.
				if (record.state > 1000000) {
					record.date = record.state;
				}
				// In multi-user mode the record is saved and added to the change-record persistor
				// before the savers commit it.
				if (cPers != null) {
					cPers.saveChangeRecord(record);
					cPers.addChangeRecord(record);
				}
				commitChanges(record);
				doSaveWhenSingleUser(task);
			}
		} catch (Exception e) {
			UndoService.getDefault().disallowSave(); 
			Logger.showError(this, I18NKeys.saveProblem, e);
		} finally {
			saving.set(false);
		}
	}

	/**
	 * The first saver that reports true has written the item; if none does, nothing is written.
	 */
	public void writeChangeItem(IChangeItem item, DataOutputStream out) throws IOException {
		for (IDataSaver saver : savers) {
			if (saver.writeChangeItem(item, out)) {
				return;
			}
		}
	}

	public void commitChanges(ChangeRecord record) {
		for (IDataSaver saver : savers) {
			saver.commitChanges(record);
		}
	}

	private synchronized void doSaveWhenSingleUser(Task task) throws Exception {
		// The full-file write needs a single user (or no multi-user handler) and permission to
		// save.
		if (((multiUserHandler == null) || multiUserHandler.isSingleUser()) && UndoService.getDefault().canSave()) {
			if (task != null) {
				task.resetProgress();
				task.setMsg(I18NKeys.saveAllData);
			}
			// Order matters. The existing file is first renamed to ".old", in multi-user mode
			// under the use-old tag. Then the contributors save and the zip is written. Only if
			// saving is still allowed are the interim files removed, so after a failure
			// getAppJcmrResource reads the ".old" copy.
			copyInterimFilesToOld();
			saveContributedData();
			writeZipFile();
			if (UndoService.getDefault().canSave()) {
				deleteInterimFiles();
			}
			if (cPers != null) {
				cPers.checkForChangeRecords(true);
			}
		}
	}


	public void saveContributedData() throws InconsistentDataStructureException
	{
		// A ConcurrentModificationException while iterating savers restarts the pass from the
		// first saver, so saveData may run more than once for some contributors.
		while (true ) {
			try {
				for (IDataSaver saver : savers) {
					if (saver instanceof IInterimFileContributor) {
						try {
							((IInterimFileContributor) saver).saveData();
						} catch (Exception e) {
							throw new InconsistentDataStructureException("Problems saving data in " + saver.getClass().getSimpleName(), e);
						}
					}
				}
				return;
			} catch (ConcurrentModificationException ignored) {
			}
		}
	}

	private void copyInterimFilesToOld() throws IOException
	{
		/// rename repository file ( --> .old) if existing
		copyResourceToOld(env.policy.getAppJcmrResource(false));
		if (AccessControlObservables.isMultiUserMode()) {
			// The tag holds the current date and the user id. Its mere existence makes the next
			// load use the ".old" file.
			env.policy.getUseOldTagResource().write(new java.util.Date().toString() + env.policy.userId);
		}
	}

	public void writeZipFile() throws IOException
	{
		// An empty zip writes nothing and leaves the savers' final-dirty flags set.
		if (zip.isEmpty()) {
			return;
		}
		// Stamps a new state id, the version and the login mode into the zip before it is
		// serialized.
		setTimeStamp();
		OutputStream out = null;
		byte[] bytes = zip.getBytes();
		try {
			ILicenseInfo license = AccessControlObservables.license.get();
			if (license != null) {
				license.checkRepositorySize(bytes.length);
			}
		} catch (LicenseException e) {
			if (! AccessControlObservables.license.get().checkSizeWarning().<LicenseException, Boolean>apply(e)) {
				UndoService.getDefault().disallowSave();
			}
		}
		// A license rejection just above turns this off, so the file and state id are not written.
		if (UndoService.getDefault().canSave()) {
			out = env.policy.getAppJcmrResource(true).getOutputStream();
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			if (AccessControlObservables.isMultiUserMode()) {
				// Writes the state id (the same value as in the zip's timestamp) followed by the
				// user id; getIDFileStateID reads back only the long.
				DataOutputStream stateOut = new DataOutputStream(env.policy.getStateIdResource().getOutputStream());
				try {
					stateOut.writeLong(stateId);
					stateOut.writeUTF(env.policy.userId);
				} finally {
					stateOut.close();
				}
			}
		}
		// Reached whether or not the file was written.
		for (IDataSaver saver : savers) {
			saver.resetFinalDirty();
		}
	}

	/**
	 * Removes the use-old tag, the ".old" repository file and the change-record index resources
	 * reported by cPers. Each failure is only logged.
	 */
	private void deleteInterimFiles()
	{
		if (AccessControlObservables.isMultiUserMode()) {
			Resource onFile = env.policy.getUseOldTagResource();
			try {
				onFile.delete();
			} catch (IOException e) {
				Logger.logInternalError(this, "Cannot delete USE_OLD_TAG", e);;
			}
		}
		try {
			final Resource rs = env.policy.getAppJcmrResource(false);
			deleteResource(new Resource(rs.host, rs.path + "." + "old"));
		} catch (IOException e) {
			Logger.logInternalError(this, "Problem deleting .old repository file", e);
		}
		List<Resource> changesIndexes = null;
		if (cPers != null) {
			try {
				changesIndexes = cPers.getChangesIndexes();
			} catch (IOException e1) {
				Logger.logInternalError(this, "Cannot get changeRecord indexes.", e1);
			}
		}
		if (changesIndexes != null) {
			for (Resource file : changesIndexes) {
				deleteResource(file);
			}
			return;
		}
	}

	/**
	 * Renames to the file's own name plus ".old", matching the path that getAppJcmrResource and
	 * deleteInterimFiles build.
	 */
	private void copyResourceToOld(Resource rs) throws IOException
	{
		if (rs.exists()) {
			rs.rename(FileUtil.getFileNameWithExtension(rs.path) + "." + "old");
		}
	}

	/**
	 * Delete failures are logged, not thrown, so cleanup continues.
	 */
	private void deleteResource(Resource rs)
	{
		try {
			rs.delete();
		} catch (IOException e) {
			Logger.logInternalError(this, "Cannot delete file: " + rs, e);
		}
	}

	/*
	 * History
	 */

	public void registerChangesForHistory(List<? extends IAdminHistoryDataRecord> records)
	{
		// With no collector registered, history changes are dropped. This overload stamps the
		// current user and the current time.
		if (historyCollector != null) {
			historyCollector.addChanges(records, env.policy.userId, (new java.util.Date()).getTime());
		}
	}

	public void registerChangesForHistory(List<? extends IAdminHistoryDataRecord> records, String userId, long lastModified)
	{
		if (historyCollector != null) {
			historyCollector.addChanges(records, userId, lastModified);
		}
	}

	/*
	 * 
	 * Utils
	 * 
	 */

	public synchronized void setTableDescription(byte[] data, String name, long lastModified) {
		// A lastModified of 0 skips overriding the entry's modification date; other setters follow
		// the same rule.
		zip.setEntry(FileUtil.appendExtension(name, "view"), data);
		if (lastModified != 0) {
			adaptModificationDate(FileUtil.appendExtension(name, "view"), lastModified);
		}
	}

	public synchronized void setFormDescription(byte[] data, String name, long lastModified) {
		zip.setEntry(FileUtil.appendExtension(name, "form"), data);
		if (lastModified != 0) {
			adaptModificationDate(FileUtil.appendExtension(name, "form"), lastModified);
		}
	}

	public synchronized void setReportDescription(byte[] data, String name) {
		zip.setEntry(FileUtil.appendExtension(name, "report"), data);
	}

	public void deleteViewDescription(String fileName) {
		zip.deleteEntry(fileName);
	}

	public void setMetaModel(byte[] data) { 
		zip.setEntry("MetaModel.xml", data);
	}

	public void setSections(byte[] data, long lastModified) { 
		zip.setEntry("ViewSections.xml", data);
		if (lastModified != 0) {
			adaptModificationDate("ViewSections.xml", lastModified);
		}
	}

	public void setTableData(String typeName, byte[] data) {
		zip.setEntry(getTypeFileName(typeName), data);
	}

	public void deleteTableData(String typeName) {
		zip.deleteEntry(getTypeFileName(typeName));
	}

	/**
	 * Table entries are named from the adapted type name with the "table" extension; getTableData
	 * and deleteTableData use the same mapping.
	 */
	private String getTypeFileName(String typeName) {
		return FileUtil.appendExtension(FileUtil.adaptName(typeName), "table");
	}

	public void setVariables(byte[] data, long lastModified) { 
		zip.setEntry("Variables.xml", data);
		if (lastModified != 0) {
			adaptModificationDate("Variables.xml", lastModified);
		}
	}

	public void setParametricFilters(byte[] data, long lastModified) { 
		zip.setEntry("ParametricFilters.xml", data);
		if (lastModified != 0) {
			adaptModificationDate("ParametricFilters.xml", lastModified);
		}
	}

	public void setViewFilters(byte[] data) { 
		zip.setEntry("ViewFilters.xml", data);
	}

	public void setAccessGroupData(byte[] data, long lastModified) {
		zip.setEntry("AccessGroup.dat", data);
		if (lastModified != 0) {
			adaptModificationDate("AccessGroup.dat", lastModified);
		}
	}

	public void setUsersData(byte[] data, long lastModified) {
		zip.setEntry("Users.dat", data);
		if (lastModified != 0) {
			adaptModificationDate("Users.dat", lastModified);
		}
	}

	public void setRolesData(byte[] data, long lastModified) {
		zip.setEntry("Roles.dat", data);
		if (lastModified != 0) {
			adaptModificationDate("Roles.dat", lastModified);
		}
	}

	public void adaptModificationDate(String name, long date) {
		zip.setModificationDate(name, date);
	}

	public void setHistoryModifiers(byte[] data) {
		zip.setEntry("modifiers.history", data);
	}

	public void setHistoryCreatesDeletes(byte[] data) {
		zip.setEntry("createsDeletes.history", data);
	}

	public void setHistoryProperties(byte[] data) {
		zip.setEntry("propChanges.history", data);
	}

	public void setAdminHistory(byte[] data) {
		zip.setEntry("adminChanges.history", data);
	}

	private void setTimeStamp() {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bs);

		try {
			// A new random state id per write, in 0..999999, which lets other users detect that
			// the file changed.
			stateId = (long) (Math.random() * 1000000d);
			out.writeLong(stateId);
			// -1 stands for "no version"; getVersion rejects it on load.
			out.writeInt((versionProvider != null) ? versionProvider.getVersion() : -1);
			out.writeByte(AccessControlObservables.getLoginMode());
			out.close();
		} catch (IOException ignored) {
		}
		zip.setEntry("timestamp", bs.toByteArray());
	}

	/**
	 * Receives admin history records together with the user id and modification time supplied by
	 * registerChangesForHistory.
	 */
	public interface IHistoryCollector {
		void addChanges(List<? extends IAdminHistoryDataRecord> records, String userId, long lastModified);
	}

}
