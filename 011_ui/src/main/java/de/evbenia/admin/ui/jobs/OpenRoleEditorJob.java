/*
 * Opens a RoleEditor for the job's primary element in the admin workbench window, or brings an
 * editor already open for that facade to the front. If the admin window is not registered with the
 * WindowsManager, the job does nothing.
 */
package de.evbenia.admin.ui.jobs;

import de.evbenia.admin.ui.control.RoleFacade;
import de.evbenia.admin.ui.view.AdminWorkbenchWindow;
import de.evbenia.admin.ui.view.RoleEditor;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.tabbedviews.process.ViewWindowsManager;
import de.evbenia.core.ui.workbench.control.WindowsManager;

/**
 *
 * Open role editor (or activate an already opened one).
 */
public class OpenRoleEditorJob extends Job {

    public static final CommandType COMMAND = new CommandType( OpenRoleEditorJob.class );

    @Override
    public void execute(JobContext ctx) {

        AdminWorkbenchWindow adminWindow = (AdminWorkbenchWindow) WindowsManager.getDefault().getWindow(AdminWorkbenchWindow.KEY);
        if ( adminWindow != null ) {
            // The primary element must be a RoleFacade, or the cast fails.
            RoleFacade facade = (RoleFacade) ctx.getPrimaryElement();
            // activateView returns false when no view for this facade is open, and only then is a
            // new editor added to the root block.
            if ( !ViewWindowsManager.getDefault().activateView(facade) ) {
                adminWindow.getRootBlock().addView( new RoleEditor( facade, adminWindow));
            }
        }
    }
}
