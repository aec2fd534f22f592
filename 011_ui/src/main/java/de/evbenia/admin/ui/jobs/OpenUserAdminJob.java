/*
 * Opens the user administration window, creating one shared instance on the first run and reusing
 * it afterwards. The command is offered only to administrators who hold a regular license.
 */
package de.evbenia.admin.ui.jobs;

import de.evbenia.admin.ui.view.AdminWorkbenchWindow;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ConditionalCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.workbench.control.WindowsManager;

/**
 * Open user administration window.
 */
public class OpenUserAdminJob extends Job {

    /**
     * The command is enabled only while both observables hold: the user is an administrator and
     * the license is regular.
     */
    public static final CommandType COMMAND = new ConditionalCommandType(
            OpenUserAdminJob.class, AccessControlObservables.isAdministrator.and(AccessControlObservables.regularLicense));

    /**
     * The field is static, so every execution of this job shares the same window and the state it
     * keeps.
     */
    private static AdminWorkbenchWindow adminWindow;

    @Override
    public void execute(JobContext ctx) {

        WindowsManager windowsMgr = WindowsManager.getDefault();

        if (adminWindow == null) {
            adminWindow = new AdminWorkbenchWindow();
        }
        // A window that is already visible is left as it is, and openWindow is not called again.
        if (!adminWindow.isVisible()) {
            windowsMgr.openWindow(adminWindow);
        }
    }
}
