/*
 * Sets up a repository in a temporary folder and an environment with view descriptions, access
 * control, current user and session managers, and makes it the startup manager's environment. It
 * creates anna with the admin role and bob without it, logs anna in as admin, and initializes an
 * AdminViewController. type mimics an editor field commit by running SetValueJob with the
 * controller as element manager. Tests check that the text reaches the User only after
 * commitDirtyElements.
 */
package de.evbenia.admin.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.admin.access.process.SessionManager;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.commands.jobs.SetValueJob.SetValueContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.views.process.ViewDescriptionsManager;

import java.nio.file.Path;

import javafx.beans.property.StringProperty;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A change typed into the user editor's fields is saved into the access control store. */
class AdminViewControllerTest {

	private AccessControlManager acm;
	private AdminViewController controller;
	private User anna;
	private User bob;

	@BeforeEach
	void setUp(@TempDir Path dir) {
		// Set first, before any component is created.
		FXRunner.forUnitTests = true;
		Repository repository = new Repository(null, true);
		// Backslashes become forward slashes, so the location looks the same on every platform.
		repository.setLocation(dir.resolve("Sales.jcmr").toString().replace('\\', '/'));
		Environment env = new Environment(repository);
		ViewDescriptionsManager vMgr = new ViewDescriptionsManager();
		acm = new AccessControlManager();
		CurrentUserManager cum = CurrentUserManager.getDefault();
		SessionManager sessionMgr = new SessionManager();
		env.addComponent(vMgr);
		env.addComponent(acm);
		env.addComponent(cum);
		env.addComponent(sessionMgr);
		vMgr.initialize(env);
		acm.initialize(env);
		cum.initialize(env);
		sessionMgr.initialize(env);
		// The controller reads this environment in initialize, so it is set first.
		StartUpManager.getDefault().environment.set(env);

		anna = acm.getStore().findOrCreateUser("anna");
		// Only anna gets the admin role.
		acm.getStore().relateUserAndRole(acm.getAdminRole(), anna);
		bob = acm.getStore().findOrCreateUser("bob");
		cum.setCurrentUser(anna);
		cum.setCurrentRole(acm.getAdminRole());

		controller = new AdminViewController();
		controller.initialize();
	}

	/** What the user editor's field sends on commit. */
	private void type(UserFacade facade, StringProperty field, String text) {
		SetValueContext<String> ctx = new SetValueContext<>(facade);
		ctx.prop = field;
		ctx.value = text;
		ctx.msg = AdminChangeEventKey.userNameChanged;
		// The controller is the element manager that takes the change.
		ctx.properties.put(IElementManager.class, controller);
		SetValueJob.COMMAND.execute(ctx);
	}

	private UserFacade facadeOf(User user) {
		// get throws if no facade wraps the user.
		return controller.usersList.stream().filter(f -> f.user == user).findFirst().get();
	}

	@Test
	void changedNameIsSavedIntoTheUser() {
		UserFacade facade = facadeOf(bob);
		type(facade, facade.name, "Baker");
		// The typed name is only pending, and the store is marked dirty.
		assertEquals("", bob.name);
		assertTrue(acm.dirty.get());

		// Committing copies the name into the user and clears the dirty flag.
		assertTrue(acm.commitDirtyElements());
		assertEquals("Baker", bob.name);
		assertFalse(acm.dirty.get());
	}

	@Test
	void currentUsersIdCannotBeChangedButAnothersCan() {
		SetValueContext<String> ctx = new SetValueContext<>(facadeOf(anna));
		ctx.prop = facadeOf(anna).netId;
		// A netId edit on the logged-in user is refused before it runs.
		assertFalse(controller.isAllowed(SetValueJob.COMMAND, ctx));

		UserFacade facade = facadeOf(bob);
		// Bob's id is set to "anna", which anna already has.
		type(facade, facade.netId, "anna");
		acm.commitDirtyElements();
		// The id is kept unique among the users.
		assertEquals("anna_#2", bob.netId);
	}
}
