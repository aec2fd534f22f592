/*
 * Saves a backup to a file chosen in a file dialog. prepareContext looks up the BackupManager of
 * the current environment, keeps it in a static field and appends its proposed file to the dialog
 * parameters; execute then writes the backup to the chosen file.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.jobs.OpenFileDialogJob;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.process.BackupManager;

import java.io.File;

/**
 * A Job for saving a backup to a chosen file.
 */
public class SaveBackupJob extends Job {

    /**
     * Enabled only with an environment, administrator rights, multi-user mode and a regular
     * license.
     */
    public static final CommandType COMMAND = new OpenFileDialogJob.FileCommandType(SaveBackupJob.class, StartUpManager.getDefault().environment.isNotNull()
            .and(AccessControlObservables.isAdministrator)
            .and(AccessControlObservables.isMultiUserMode)
            .and(AccessControlObservables.regularLicense)){

        @Override
        public boolean prepareContext(final JobContext ctx) {
            backupMgr = (BackupManager) StartUpManager.getDefault().getEnv().getComponent(BackupManager.class.getSimpleName());
            // The parameters are joined with '|'; the proposed backup file is added as the last
            // one.
            ctx.params += ("|"+backupMgr.getBackupFileForIrregularSave());
            return true;
        }
        
    };

    /**
     * Shared by prepareContext and execute, so prepareContext must run first or execute finds it
     * null.
     */
    private static BackupManager backupMgr;

    public SaveBackupJob() {
        sameThread = false;
    }

    @Override
    public void execute(final JobContext ctx) {
        Object prim = ctx.getPrimaryElement();
        // Anything other than a File is ignored.
        if (prim instanceof File)
            backupMgr.saveBackup((File) prim);
    }

}
