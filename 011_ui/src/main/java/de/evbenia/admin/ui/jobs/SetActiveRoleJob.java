/*
 * Builds a menu with one toggleable entry for each role the current user can display, plus the job
 * that switches to the chosen role. entryProvider keeps its entries in step with
 * CurrentUserManager.displayableRoles. Each RoleEntry runs RoleJob with its own role as the
 * primary element and follows whether that role is current. Before switching, RoleJob lets the
 * metamodel editor clean up and offers to save unsaved data; after switching, it closes the open
 * views the new role may not read.
 */
package de.evbenia.admin.ui.jobs;

import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.ui.menu.control.IEntryProvider;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.tabbedviews.process.ParametricViewKey;
import de.evbenia.core.ui.tabbedviews.process.ViewWindowsManager;
import de.evbenia.core.ui.tabbedviews.view.IViewArea;
import de.evbenia.model.ui.ModelApplicationComponent;
import de.evbenia.model.ui.metamodel.control.MMEditorController;
import de.evbenia.startup.StartUpManager;
import de.evbenia.workbench.I18NKeys;

import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.beans.binding.BooleanBinding;

public class SetActiveRoleJob extends Job {

    /**
     * Activates a role manually.
     */
    public static class RoleJob extends Job {

        public RoleJob() {
            sameThread = false;
        }
        static final CommandType COMMAND = new CommandType( RoleJob.class );

        @Override
        public void execute(JobContext ctx) {

            CurrentUserManager cum = CurrentUserManager.getDefault();
            Role role = (Role) ctx.getPrimaryElement();
            // The roles are compared by identity, so choosing the role that is already current
            // does nothing.
            if ( cum.getCurrentRole() != role ) {

                // avoid lost updates of the data model by saving beforehand
                // when switching the role
                if ( cum.pers.isDirty() ) {
                    ModelApplicationComponent mac = (ModelApplicationComponent) StartUpManager.getDefault().getEnv().getComponent(ModelApplicationComponent.class.getSimpleName());
                    // If the metamodel editor's cleanup returns false, the job returns at once and
                    // the role stays unchanged.
                    if ( mac != null && mac.hasMMEditorController() ) {
                        MMEditorController mmEditor = mac.getMMEditorController();
                        if ( !mmEditor.cleanup() ) return;
                    }

                    // The dirty flag is checked again after the editor cleanup, so the
                    // confirmation appears only if data is still unsaved.
                    if ( cum.pers.isDirty() ) {
                        Message confirm = Message.createConfirmMessage(I18NKeys.unsavedChanges);
                        confirm.noText = I18NKeys.denyButton;
                        // Data is saved only when the user confirms; if the user denies, the role
                        // switch still goes ahead without saving.
                        if (Logger.logMessage(confirm)) {
                            cum.pers.saveData();
                        }
                    }
                }
                // The role is set before the views are scanned, so isReadEnabled below is
                // evaluated for the new role.
                cum.setCurrentRole(role);

                // close all views the new role is not allowed to read
                for (IViewArea view: ViewWindowsManager.getDefault().getAllViews() ) {
                    Object key = view.getViewKey();
                    // Only views keyed by a ParametricViewKey are checked; views with any other
                    // key, or no key, stay open.
                    if ( key == null ) continue;
                    if ( key instanceof ParametricViewKey ) {
                        IViewDescription desc = ((ParametricViewKey)key).getViewDescription();
                        if ( !desc.getProtector().isReadEnabled() )
                            ViewWindowsManager.getDefault().closeActiveView(desc);
                    } else {
                        continue;
                    }
                }

            }
        }
    }

    public static final CommandType COMMAND = new CommandType( SetActiveRoleJob.class );

    /**
     * The entries list is bound to displayableRoles. The factory creates a RoleEntry for each
     * role, and the mapper matches an entry to its role by identity.
     */
    public static final IEntryProvider entryProvider = new IEntryProvider.Stub<MenuEntry>() {
        {
            Function<Role,? extends MenuEntry> factory = (role) -> new RoleEntry(role);
            BiFunction<Role, MenuEntry, Boolean> mapper = (r,e) -> r == ((RoleEntry)e).role;
            ListBinding.bindFx(CurrentUserManager.getDefault().displayableRoles, entries, factory, mapper);
        }
    };

    /**
     * A menu entry for a single role that runs RoleJob for that role and shows as toggled while
     * that role is current.
     */
    private static class RoleEntry extends  MenuEntry {

        private Role role;
        private BooleanBinding isCurrentRole;

        public RoleEntry(Role role) {
            super(new I18NWrapper(role.name),true);
            this.role = role;

            // This binding is true while the user manager's current role equals this role.
            isCurrentRole = CurrentUserManager.getDefault().currentRole.isEqualTo(role);
            // The admin and import roles get their own message keys; every other role keeps the
            // message set up by the super constructor.
            if ( role == CurrentUserManager.getDefault().acm.getAdminRole() ) {
                msg = de.evbenia.admin.I18NKeys.adminRole;
            } else if ( role == CurrentUserManager.getDefault().acm.getImportRole() ) {
                msg = de.evbenia.admin.I18NKeys.importRole;
            }

            setToggleable(true);
            JobContext ctx = new JobContext(role);
            // The listener forwards only changes of the binding to the context's toggled state;
            // the context's initial toggled state is not set here.
            isCurrentRole.addListener((o,was,is) -> ctx.setToggled(is));
            setSimpleCommand(RoleJob.COMMAND, ctx);
        }
    }

}
