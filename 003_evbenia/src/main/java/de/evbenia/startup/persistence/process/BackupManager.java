/*
 * Writes a zip backup of the repository data in a background task, either automatically once
 * loading has finished or on request to a given file. initialize waits for the RepositoryPersistor
 * to finish its data loading and then its long-lasting load before it asks for one regular backup.
 * saveBackup claims a shared running-tag resource by writing the user id into it. It then waits
 * for the initial change records to load, rereads the tag, and writes the backup only if the tag
 * still holds this user's id. The task field allows at most one pending backup per instance and is
 * cleared when that task ends.
 */
package de.evbenia.startup.persistence.process;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ResourceManager;
import de.evbenia.persistence.process.ZipPersistor;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class BackupManager implements IApplicationComponent {
	
	private Environment env;
	/**
	 * Set while a backup task is pending or running and cleared in its finally block, so
	 * saveBackup ignores calls made in the meantime.
	 */
	private Task task;

	/*
	 * (non-Javadoc)
	 * @see de.evbenia.startup.environment.IApplicationComponent#getId()
	 */
	@Override
	public String getId() {
		return "BackupManager";
	}

	/*
	 * (non-Javadoc)
	 * @see de.evbenia.startup.environment.IApplicationComponent#getPriorityLevel()
	 */
	@Override
	public double getPriorityLevel() {
		return 99d;
	}

	/*
	 * (non-Javadoc)
	 * @see de.evbenia.startup.environment.IApplicationComponent#initialize(de.evbenia.startup.environment.Environment)
	 */
	@Override
	public void initialize(final Environment env) {
		this.env = env;
		RepositoryPersistor pers = (RepositoryPersistor)env.getComponent("RepositoryPersistor");
		// A listener is armed only when loading has finished and the license is regular; it waits
		// on longLastingLoadFinished before backing up.
		pers.dataLoadingFinished.addListener(v -> {
			if (AccessControlObservables.isRegularLicense()) {
				BindUtils.addAndRunListener(pers.longLastingLoadFinished, new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> o, Boolean was, Boolean is) {
						if (is) {
							// The listener removes itself on the first true value, so each arming
							// requests exactly one backup.
							o.removeListener(this);
							// A null file selects the regular backup location and turns on the
							// recency checks in saveBackup.
							saveBackup((File)null);
						}
					}
				});
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see de.evbenia.startup.environment.IApplicationComponent#start()
	 */
	@Override
	public void start() {
	}

	/*
	 * (non-Javadoc)
	 * @see de.evbenia.startup.environment.IApplicationComponent#dispose()
	 */
	@Override
	public void dispose() {
	}

	public String getBackupFileForIrregularSave() {
		// Joins the policy file name and the name of the non-regular backup resource with an
		// underscore, e.g. names repo and bak give repo_bak.
		return new StringBuilder(String.valueOf(env.policy.getFileName())).append("_").append(env.policy.getBackupResource(false).getName()).toString();
	}
	
	public void saveBackup(final File file) {
		// Without a regular license and multi-user mode, or while a task is still set, the call
		// does nothing.
		if (task == null && AccessControlObservables.isRegularLicense() && AccessControlObservables.isMultiUserMode()) {
			ExecutionEngine.runInNewThread(task = new Task(I18NKeys.saveBackup, true) {
				public void execute() {
					try {
						boolean regular = file == null;
						RepositoryPersistor pers = (RepositoryPersistor)env.getComponent("RepositoryPersistor");
						Resource backupFile = regular ? env.policy.getBackupResource(regular) : ResourceManager.createResource(file.toString());
						Resource runningFile = env.policy.getBackupRunningTagResource();
						
						// we do only save ourself if we are allowed to save it and if there is no recent backup
						try {
							boolean runningExists = runningFile.exists();
							// For regular saves, an existing backup with no running tag means
							// skip, and a tag modified within the last hour (3600000 ms) also
							// means skip. An older tag is treated as stale and taken over.
							// Explicit files bypass these checks.
							if (regular && (backupFile.exists() || runningExists)) {
								if (!runningExists) {
									return;
								}
				
								// if someone started writing a backup within the last 60 minutes we are not
								// going to do it as well.
								if (runningFile.lastModified > new Date().getTime() - 3600000) {
									return;
								}
							}
							
							// TAG TAKEN: we are claiming the rights to save a backup.
							runningFile.write(env.policy.userId);
						} catch (IOException e) {
							// If the tag cannot be checked or written, the backup is abandoned
							// without touching the output file.
							return;
						}
					
						// Block here in multi-user environment until the initial change records loading is done!
						if (AccessControlObservables.isMultiUserMode()) {
							try {
								// A CompositeProblemException here ends the application unless the
								// configuration says to ignore change record problems. Any failure
								// while waiting skips the backup.
								pers.waitForInitialCRLoading(this);
							} catch (CompositeProblemException e) {
								Logger.logInternalError(this, "Problems loading change records while trying to write a backup.", e);
								if (!SystemConfigManager.getDefault().shallIgnoreCRProblems()) {
									StartUpManager.getDefault().emergencyExit(e);
								}
								return;
							} catch (IOException e) {
								return;
							} catch(Exception e){
								e.printStackTrace();
								return;
							}
						}
						
						// If someone else took over the file, we don't write an uncorrect file:
						String runningUserId = null;
						try {
							runningUserId = runningFile.read();
						} catch (IOException e) {}
						
						// Rereading the tag detects another user who wrote theirs after ours. Only
						// a nonempty match with our user id proceeds, and a failed read leaves the
						// value null and skips writing.
						if (runningUserId != null && ! runningUserId.isEmpty() && env.policy.userId.equals(runningUserId)) {
							try {
								pers.saveContributedData();
								
								if (regular) {
									// Only regular backups call prepareForBackup, and the
									// SessionManager component must implement IBackupSupporter for
									// this cast to work.
									IBackupSupporter sessionMgr = (IBackupSupporter)env.getComponent("SessionManager");
									sessionMgr.prepareForBackup();
								}
								
								// Now the zip object exists with all relevant information, we use it for backup now...
								ZipPersistor backup = pers.zip.copy();
								
								try{
									// Logs are added to the result of copy() rather than to
									// pers.zip. Regular backups delete the log files afterwards,
									// and failures here are ignored so the backup is still
									// written.
									addLogsToZip(backup, regular, env.policy.getLogsLocation().members());
								} catch(Exception e){
								}
								
								// The whole zip is built in memory before the output stream opens,
								// and the stream is closed even if the write fails.
								byte[] bytes = backup.getBytes();
						
								OutputStream out = backupFile.getOutputStream();
								try {
									out.write(bytes);
								} finally {
									out.close();
								}
								
								// Is all reconciled now?
								pers.checkAndReconcile(task);
							} catch (Exception e) {
								Logger.logInternalError(this, "Problems saving backup.", e);
							} finally{
								try{
									// Runs after any attempt that reached the write stage, whether
									// it succeeded or failed, and releases the claim for other
									// users.
									runningFile.delete();
								} catch(IOException e1){}
							}
						}
					} finally {
						// Clearing task lets a later saveBackup call start a new backup.
						task = null;
					}
				}
			});
		}
	}
	
	/**
	 * Stores each log resource as a zip entry under its name and keeps its modification date where
	 * available. When delete is true, each source is deleted after it is added. An unreadable
	 * a.log is stored as the text "Problems reading file: a.log", and a null list adds nothing.
	 */
	private void addLogsToZip(ZipPersistor backup, boolean delete, List<Resource> members) {
		if (members == null) {
			return;
		}
		
		for (Resource src : members) {
			String file = "Problems reading file: " + src.getName();
			try {
				file = src.read();
			} catch (IOException e) {
			}
			
			backup.setEntry(src.getName(), StringUtil.toByteArray(file));
			
			try{
				backup.setModificationDate(src.getName(), src.getLastModified().getTime());
			} catch(Exception e){
			}
			
			if(delete){
				try {
					src.delete();
				} catch (IOException e) {}
			}
		}
	}
}
