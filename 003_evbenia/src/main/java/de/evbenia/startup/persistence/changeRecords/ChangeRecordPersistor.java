/*
 * Reads change record files named changes_<index>.dat from the repository's changes location,
 * applies their items to the RepositoryPersistor and writes this process's own records there.
 * Setting `started` starts a background thread that calls checkForChangeRecords, then the hooked
 * testers, at a configured interval of at least three seconds. waitForUpdateChangeRecords forces
 * an immediate pass and blocks on updateThread's monitor until releaseLock notifies it. A file is
 * skipped once its index is held in changeRecords or suspectRecords. Saved records stay in
 * notCommittedChanges until their written size is verified. A failed pass disposes the persistor,
 * ending the loop and calling disallowSave on the UndoService.
 */
package de.evbenia.startup.persistence.changeRecords;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.undo.UndoService;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.startup.persistence.jobs.CRReloadJob;
import de.evbenia.startup.persistence.repository.InconsistentDataStructureException;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class ChangeRecordPersistor {
	private static boolean DEBUG = false;

	/**
	 * Milliseconds; used when the configured interval cannot be read.
	 */
	public static int UPDATE_DFLT_DELAY = 20 * 1000;

	public static int UPDATE_MIN_DELAY = 3 * 1000;

	/**
	 * Group 1 is the record index, e.g. "changes_0042.dat" gives "0042".
	 */
	private static Pattern CR_NAME_PATTERN = Pattern.compile("^changes_(.+?)\\.dat$");

	private Set<ICRListener> crListeners = new HashSet<ChangeRecordPersistor.ICRListener>();

	private Set<Consumer<Void>> repTesters = new HashSet<>();

	private final RepositoryPersistor pers;

	/**
	 * Null until the loop thread starts, so isRunning is false before then; also the monitor that
	 * waitForUpdateChangeRecords and releaseLock synchronize on.
	 */
	Thread updateThread;
	public List<ChangeRecord> changeRecords = new ArrayList<ChangeRecord>();
	public Set<ChangeRecord> suspectRecords = new HashSet<ChangeRecord>();
	/**
	 * Records saved by this process whose file size has not yet been confirmed; checkExistence
	 * matches newly found files against them.
	 */
	protected final List<ChangeRecord> notCommittedChanges = new ArrayList<ChangeRecord>();

	private boolean disposed;
	/**
	 * Last failure of a pass, rethrown to callers of waitForUpdateChangeRecords and
	 * waitForInitialCRLoading; cleared after a successful pass.
	 */
	private Exception error;

	/**
	 * Set by waitForUpdateChangeRecords so the loop skips its sleep; cleared by releaseLock.
	 */
	boolean runTheCheck;
	/**
	 * checkForChangeRecords returns at once while this is false; saveChangeRecord sets it back to
	 * true whatever the outcome.
	 */
	public boolean canUpdate = true;

	public ChangeRecordPersistor(RepositoryPersistor pers) {
		super();
		this.pers = pers;
		// Static hand-over, so the most recently constructed persistor is the one CRReloadJob
		// sees.
		CRReloadJob.cPers = this;
	}

	public void registerCRListener(ICRListener crListener) {
		this.crListeners.add(crListener);
	}

	public void hookTester(Consumer<Void> consumer) {
		repTesters.add(consumer);
	}

	/**
	 * The argument is ignored: the first set of any value, even false, marks the property true and
	 * starts the loop, and later calls do nothing.
	 */
	public final BooleanProperty started = new SimpleBooleanProperty() {
		@Override
		public void set(boolean started) {
			if (get())
				return;
			super.set(true);

			ExecutionEngine.runInNewThread(() -> {
				updateThread = Thread.currentThread();
				int delay = UPDATE_DFLT_DELAY;
				try {
					// The setting is in seconds, e.g. 1 becomes 1000 ms and is then raised to the
					// 3000 ms minimum.
					delay = SystemConfigManager.getDefault().changesUpdateInterval() * 1000;
				} catch (Exception e) {/*ignored*/}
				if (delay < UPDATE_MIN_DELAY)
					delay = UPDATE_MIN_DELAY;

				try {
					pers.env.policy.getChangesLocation().mkdirs();
				} catch (IOException e) {/*ignored*/}
				while (isRunning())
					try {
						try {
							checkForChangeRecords(false);

							for (Consumer<Void> c : repTesters)
								c.accept(null);

							// A successful pass clears the failure state so the next sleep uses
							// the normal delay.
							error = null;
							trials = 0;
						} catch (CompositeProblemException e) {
							error = e;
							// Rethrown to the outer catch, which ends the loop by disposing.
							throw e;
						} catch (IOException e) {
							error = e;
							trials++;
						}
						// Wakes any caller blocked in waitForUpdateChangeRecords after every pass,
						// including one that failed with an IOException, whose error that caller
						// then throws.
						releaseLock();
						try {
							if (!runTheCheck
									&& (trials == 0 || trials > 3))
								//after up to three failed checks the next check is run without waiting
								Thread.sleep(delay);
						} catch (InterruptedException e) {/*continue updating*/}
					} catch (Throwable e) {
						showError(e);
						releaseLock();

						dispose();
						break;
					}
				UndoService.getDefault().disallowSave();
				updateThread = null;
			});
		}
	};
	private int trials = 0;

	private void showError(Throwable e) {
		Logger.showError(this, I18NKeys.crSevereProblem, e);
	}

	public boolean isRunning() {
		if (updateThread == null || disposed)
			return false;
		return true;
	}

	public boolean isDisposed() {
		return this.disposed;
	}

	public void dispose() {
		// Before the loop thread exists this returns without marking the persistor disposed.
		if (!isRunning())
			return;

		this.disposed = true;
		releaseLock();

		// Breaks the loop out of its sleep so it sees disposed and exits.
		updateThread.interrupt();
	}

	public void releaseLock() {
		runTheCheck = false;
		if (updateThread != null) {
			synchronized (updateThread) {
				updateThread.notifyAll();
			}
		}
	}

	/**
	 * With ignoreState true, records that are empty or whose state ID differs from the repository
	 * are still applied. The first file that fails to load or to apply stops processing of the
	 * remaining files; any collected problem disposes the persistor and is thrown.
	 */
	public void checkForChangeRecords(boolean ignoreState) throws IOException, CompositeProblemException {
		if (disposed || !canUpdate)
			return;

		List<Resource> changeFiles = getNewChangeFiles();
		if (changeFiles.isEmpty())
			return;

		Message problems = Message.createCoverMessage(this, new I18NWrapper("Problems occurred during loading of change records."));

		for (Resource file : changeFiles) {
			if (DEBUG) {
				System.out.println("");
				System.out.println("------ " + file.getName());
			}
			long lastModified = file.lastModified;
			ChangeRecord changes = new ChangeRecord();
			try {
				loadChanges(changes, file);
			} catch (IOException e) {
				// Passed straight to the loop, which counts it as a failed trial; the file is not
				// marked suspect and is read again on the next pass.
				throw e;
			} catch (Exception e) {
				problems.addError(null, e);
				// loadChanges set the index before failing, so this suspect entry keeps the file
				// out of later passes.
				suspectRecords.add(changes);
				break;
			}

			boolean ignoreCR = changes.isEmpty();
			// Example: record state 5, pers.stateId 4, ID file holds 5, so stateId becomes 5 and
			// the record is applied; if the file held 6 the record is skipped and marked suspect.
			// States at or above MAX_STATE_ID, and an unreadable ID file (-1), skip the
			// comparison.
			if (changes.state < ChangeRecord.MAX_STATE_ID
					&& changes.state != pers.stateId) {//the change record contains a useful state ID which differs from the current one
				long stateId = pers.getIDFileStateID();
				if (stateId != -1) {
					//a state ID could be read from disk
					pers.stateId = stateId;
					ignoreCR |= changes.state != pers.stateId;
					if (ignoreCR)
						//the record doesn't match the repository state, so it is remembered as suspect
						suspectRecords.add(changes);
				}
			}
			if (!ignoreState && ignoreCR)
				continue;

			// A file that is this process's own earlier save is committed from the pending copy
			// instead of being applied again.
			if (checkExistence(changes))
				continue;

			boolean suspect = false;
			for (int i = 0; i < changes.size(); i++) {
				IChangeItem entry = changes.get(i);
				try {
					if (DEBUG)
						System.out.println(entry);
					pers.applyChangeItem(entry, changes.userId, lastModified);
				} catch (Exception e) {
					problems.addError(new I18NWrapper("Problem processing change record " + changes.index + " line: " + i + ": " + entry), e);
					// Only this exception type marks the record suspect; either way the pass stops
					// here and the problem disposes the persistor below.
					if (e instanceof ApplyChangeRecordException)
						suspectRecords.add(changes);
					suspect = true;
					break;
				}
			}
			if (!suspect)
				addChangeRecord(changes);
			else
				break;
		}

		// Reached with no problems only after every new file was handled; when no new files exist
		// the method returned earlier without finalizing.
		if (problems.isEmpty()) {
			pers.finalizeChangeRecordReading();
			return;
		}
		// Setting disposed directly makes isRunning false, so the loop ends after this pass.
		disposed = true;
		problems.severity = Message.SHOW_ERROR;
		throw new CompositeProblemException(problems);
	}

	/**
	 * @return the list of new change files in the filesystem which were not reloaded yet.
	 * @throws IOException
	 */
	private List<Resource> getNewChangeFiles() throws IOException {
		List<Resource> changeFiles = getChangesIndexes();
		for (Iterator<Resource> it = changeFiles.iterator(); it.hasNext();) {
			Resource res = it.next();
			String index = getIndex(res);
			for (ChangeRecord cr : changeRecords) {
				if (cr.index.equals(index)) {
					it.remove();
					break;
				}
			}
			for (ChangeRecord cr : suspectRecords) {
				if (cr.index.equals(index)) {
					it.remove();
					break;
				}
			}
		}

		//sorting change files so that they are definitively loaded in the correct order
		Collections.sort(changeFiles);
		return changeFiles;
	}

	/**
	 * Format: version byte, user ID (modified UTF-8), state long, checksum int, then type byte
	 * plus entry pairs until end of stream. An EOF anywhere ends reading: a file cut inside the
	 * header gives an empty record with checksum 0 against a stored 0, which passes the check.
	 */
	private void loadChanges(ChangeRecord record, Resource file) throws IOException, InconsistentDataStructureException {
		DataInputStream in = new DataInputStream(file.getInputStream());
		record.index = getIndex(file);
		record.date = file.lastModified;
		int checksum = 0;
		try {
			final byte version = in.readByte();
			record.userId = in.readUTF();
			// The user ID is read before the version is checked, so files of any version must keep
			// the same first two fields.
			if (version > 1)
				throw new InconsistentDataStructureException("Cannot read data, because they were saved with a higher format version: "
							+ version
							+ ",\nwhich is not supported. Please use a newer software update.");
			record.state = in.readLong();
			checksum = in.readInt();

			//entries are read until the end of the stream
			while (true) {
				byte type = in.readByte();
				IChangeItem item = pers.readChangeRecordEntry(type, in);
				record.add(item);
			}
		} catch (EOFException e) {
			if (record.getChecksum() != checksum)
				throw new InconsistentDataStructureException("bad checksum of change record " + record.index);
		} catch (Exception e) {
			// Non-EOF I/O errors propagate so the caller retries the file; any other failure is
			// wrapped as an inconsistent structure.
			if(e instanceof IOException)
				throw (IOException)e;
			throw new InconsistentDataStructureException("Error reading change record " + record.index, e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {/*ignored*/}
		}
	}

	/**
	 * Empty records and records whose index is already held are ignored, so listeners hear about
	 * each index at most once.
	 */
	public void addChangeRecord(ChangeRecord record) {
		if (record.isEmpty())
			return;

		for (ChangeRecord cr : changeRecords)
			if (cr.index.equals(record.index))
				return;
		changeRecords.add(record);

		for (ICRListener listener : crListeners)
			listener.addChanges(record);
	}

	private boolean checkExistence(ChangeRecord record) {
		//This is to recognize change records which has already been saved onto the File system,
		//but lost the ACK of its saving.
		//To prevent therefore that the change record is loaded twice or a lost changerecord is actually committed now
		//we test the existence of this changerecord
		for (Iterator<ChangeRecord> it = notCommittedChanges.iterator(); it.hasNext();) {
			ChangeRecord cr = it.next();
			// Index and checksum must both match; the committed pending copy is removed, and the
			// caller skips the loaded record.
			if (cr.index.equals(record.index)
					&& cr.getChecksum() == record.getChecksum()) {
				Logger.logError(this, new I18NWrapper("INFORMATION: Own change record [" + cr.index
						+ "] was committed now, after it was already given up due to failed save."));
				pers.commitChanges(cr);
				it.remove();
				return true;
			}
		}
		return false;
	}

	/**
	 * The record enters notCommittedChanges before writing and leaves it only through
	 * checkSaveSuccess or checkExistence, so a failed save can still be recognised later. Data is
	 * built in memory first, using format version 1 as loadChanges expects, so byteSize is known
	 * before the file is written.
	 */
	public void saveChangeRecord(ChangeRecord record) throws CompositeProblemException {
		try {
			if (record.isEmpty())
				return;

			notCommittedChanges.add(record);
			ByteArrayOutputStream bos = null;
			try {
				//writing data into a buffer
				bos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bos);
				out.writeByte(1);
				out.writeUTF(record.userId);
				out.writeLong(record.state);
				out.writeInt(record.getChecksum());

				for (IChangeItem item : record.getEntries()) {
					out.writeByte(item.getType());
					pers.writeChangeItem(item, out);
				}
			} catch (Exception e) {
				throw new CompositeProblemException(this, new I18NWrapper("Problem with the format of change record " + record.index), e);
			}
			@SuppressWarnings("synthetic-access")
			Resource resource = pers.env.policy.getChangeRecordResource(record.index);
			try {
				//actually saving into a file
				record.byteSize = bos.size();
				OutputStream out = resource.getOutputStream();
				try {
					out.write(bos.toByteArray());
				} finally {
					out.close();
				}
			} catch (Exception e) {
				try {
					// A partly written file is removed so the loop cannot read it.
					resource.delete();
				} catch (IOException ex) {/*ignored*/}
				throw new CompositeProblemException(this, new I18NWrapper("Problem saving of change record " + record.index), e);
			}
			try {
				checkSaveSuccess(record);
			} catch (Exception e) {
				throw new CompositeProblemException(this, null, e);
			}
		} catch (CompositeProblemException e) {
			throw e;
		} finally {
			canUpdate = true;
		}
	}

	private void checkSaveSuccess(ChangeRecord record) throws InconsistentDataStructureException {
		if (record.isEmpty())
			return;

		int available = -1;
		@SuppressWarnings("synthetic-access")
		Resource resource = pers.env.policy.getChangeRecordResource(record.index);
		// Up to three attempts (i = 2, 1, 0), five seconds apart, to open the file; the first
		// successful open ends the loop.
		for (int i = 3; i-- > 0;) {
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(resource.getInputStream()));
				available = in.available();
			} catch (IOException e) {/*retry*/
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {/*ignored*/}
			}
			if (available == -1)
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {/*ignored*/}
			else
				break;
		}
		// Also fails when the file could never be opened (available stays -1); the file is deleted
		// and the record stays pending.
		if (available != record.byteSize) {
			try {
				resource.delete();
			} catch (IOException e) {/*ignored*/}
			throw new InconsistentDataStructureException("Problem with changeRecord("
					+ record.index + "): Written file size doesn't match. Required: " + record.byteSize + ", Available: " + available);
		}
		notCommittedChanges.remove(record);
	}

	/**
	 * Holding updateThread's monitor while waiting means the loop's releaseLock can notify only
	 * after wait() has released it. The interrupt wakes the loop from its sleep; an interrupt of
	 * this caller just ends the wait early.
	 */
	public synchronized void waitForUpdateChangeRecords() throws Exception {
		if (!isRunning())
			return;
		synchronized (updateThread) {
			runTheCheck = true;
			updateThread.interrupt();
			try {
				updateThread.wait();
			} catch (InterruptedException e) {/*go on ...*/}
			if (error != null)
				throw error;
		}
	}

	/**
	 * Polls every 500 ms until the update thread has started, or has already ended on a failed
	 * check, whose error is then thrown.
	 */
	public void waitForInitialCRLoading(Task task) throws Exception {
		while (!isRunning() && !disposed)
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {/*ignored*/}
		if (disposed && error != null)
			throw error;
		// After the thread is up, an immediate pass is forced, and the task message changes once
		// that pass has finished.
		task.setMsg(I18NKeys.loadingCRs);
		waitForUpdateChangeRecords();
		task.setMsg(I18NKeys.saveBackup);
	}

	// ChangeRecords Index
	public List<Resource> getChangesIndexes() throws IOException {
		// Resources whose name cannot be read or does not match the pattern are skipped.
		List<Resource> result = new ArrayList<Resource>();

		for (Resource file : pers.env.policy.getChangesLocation().members())
			try {
				Matcher m = getMatcher(file);
				if (m.matches())
					result.add(file);
			} catch (Exception e) {/*skip this resource*/}
		return result;
	}

	private Matcher getMatcher(Resource file) {
		return CR_NAME_PATTERN.matcher(file.getName());
	}

	private String getIndex(Resource file) {
		Matcher m = getMatcher(file);
		// Returns "" for a name that does not match.
		return m.matches() ? m.group(1) : "";
	}

	public interface ICRListener {
		/**
		 * Called once for each record newly added through addChangeRecord.
		 */
		void addChanges(ChangeRecord record);
	}

}
