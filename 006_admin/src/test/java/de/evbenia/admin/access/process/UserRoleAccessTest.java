package de.evbenia.admin.access.process;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.admin.access.entities.AccessControlDataStore;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Credentials;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.access.protection.ViewProtector;
import de.evbenia.startup.environment.Environment;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.table.entities.TableDescription;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A user is added with a role; the role's groups decide what the user may do with a view. */
class UserRoleAccessTest {

	/** Starts the view descriptions, the access control and the current user on an environment. */
	private static AccessControlManager startAccessControl() {
		Environment env = new Environment(null);
		ViewDescriptionsManager vMgr = new ViewDescriptionsManager();
		AccessControlManager acm = new AccessControlManager();
		CurrentUserManager cum = CurrentUserManager.getDefault();
		env.addComponent(vMgr);
		env.addComponent(acm);
		env.addComponent(cum);
		vMgr.initialize(env);
		acm.initialize(env);
		cum.initialize(env);
		return acm;
	}

	@Test
	void groupReloadedWithItsIdStaysInTheGroupList() {
		AccessControlDataStore store = new AccessControlDataStore();
		AccessGroup sales = new AccessGroup();
		sales.name = "Sales";
		store.add(sales);

		// A reload brings a fresh instance of the same group.
		AccessGroup loaded = new AccessGroup();
		loaded.id = sales.id;
		loaded.name = "Sales";
		store.setGroups(List.of(loaded));

		assertTrue(store.getGroups().contains(sales));
	}

	@Test
	void roleGrantsTheRightsOfItsGroupsRules() {
		AccessControlManager acm = startAccessControl();
		CurrentUserManager cum = CurrentUserManager.getDefault();

		AccessControlDataStore store = acm.getStore();
		User anna = store.findOrCreateUser("anna");
		Role clerk = new Role();
		clerk.name = "Clerk";
		store.add(clerk);
		Role visitor = new Role();
		visitor.name = "Visitor";
		store.add(visitor);
		store.relateUserAndRole(clerk, anna);
		store.relateUserAndRole(visitor, anna);

		AccessGroup sales = new AccessGroup();
		sales.name = "Sales";
		store.add(sales);
		store.relateRoleAndGroup(clerk, sales);

		TableDescription orders = new TableDescription();
		orders.setID(7);
		AccessRule rule = acm.createNewViewRule(orders, sales);
		rule.setPrivilege(AccessRule.READ_WRITE);
		ViewProtector protector = (ViewProtector) orders.getProtector();

		assertSame(anna, acm.getUser("ANNA"));
		cum.setCurrentUser(anna);
		cum.setCurrentRole(clerk);
		assertFalse(cum.isAdminRole());
		assertTrue(protector.isReadEnabled());
		assertTrue(protector.isEditEnabled());
		assertFalse(protector.isDeleteEnabled());

		// The visitor role holds no group with a rule for the view.
		cum.setCurrentRole(visitor);
		assertFalse(protector.isReadEnabled());
		assertFalse(protector.isEditEnabled());

		// A role the user does not hold falls back to the user's last role.
		cum.setCurrentRole(acm.getAdminRole());
		assertSame(visitor, cum.getCurrentRole());
		assertFalse(protector.isReadEnabled());

		// Given the administrator role, the user may do everything.
		store.relateUserAndRole(acm.getAdminRole(), anna);
		cum.setCurrentRole(acm.getAdminRole());
		assertTrue(cum.isAdminRole());
		assertTrue(protector.isDeleteEnabled());
	}

	@Test
	void passwordChangedWithSpacesAroundIsAcceptedAtLogin() {
		AccessControlManager acm = startAccessControl();
		CurrentUserManager cum = CurrentUserManager.getDefault();

		// The change dialog stores the new password; the login dialog then checks what is typed.
		User anna = acm.getStore().findOrCreateUser("anna");
		Credentials change = new Credentials();
		change.setNewPW(" secret ");
		anna.password = change.getNewPW();

		Credentials login = new Credentials();
		login.setId("anna");
		login.setPassword(" secret ");
		assertNull(cum.checkCredentials(login));
	}
}
