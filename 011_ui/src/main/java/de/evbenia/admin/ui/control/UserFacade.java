/*
 * Wraps one User in JavaFX properties that the admin view edits, and keeps the two in step.
 * refresh copies the User into the properties unless dirty is set. updateElement writes them back,
 * creating the User if there is none yet, and updateRelations rebuilds the User's role list from
 * the role facades. Every value given to netId is rewritten so that it is unique among the
 * controller's other user facades. relate, addRoles and unrelate change the user and role lists on
 * both sides and report each change as a pair of the element and the list it entered or left.
 */
package de.evbenia.admin.ui.control;

import de.evbenia.admin.access.entities.Credentials;
import de.evbenia.admin.access.entities.ImportedUser;
import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.admin.ui.I18NKeys;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.elements.IMonitoredListElement;
import de.evbenia.core.commands.elements.IRelatable;
import de.evbenia.core.facades.IFacade;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.core.utils.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Pair;

/**
 * Facade class for a single {@link User} that can be updated and transformed in undoable actions.
 *
 *
 */
public class UserFacade extends ManagedElement implements IFacade<User>, IRelatable, IMonitoredListElement {

	private static final String APPENDIX_MARKER = "_#";

	public final AdminViewController controller;
	public User user; // can be null, if the according user object has not been created yet. Must be synchronized with content using updateElement;

	final Credentials credentials = new Credentials();

	/**
	 * Every set, including those from refresh, use and copyContent, passes through adaptUserId, so
	 * the stored id is trimmed, loses any marker suffix and is made unique; a null value fails in
	 * adaptUserId.
	 */
	public final StringProperty netId = new SimpleStringProperty("") {
		@Override
		public void set(String newValue) {
			newValue = adaptUserId(newValue);
			super.set(newValue);
		}
	};

	public final StringProperty name = new SimpleStringProperty("");

	public final StringProperty firstName = new SimpleStringProperty("");

	public final StringProperty businessUnit = new SimpleStringProperty("");

	public final LongProperty lastLogin = new SimpleLongProperty();

	public final StringProperty adminNotice = new SimpleStringProperty("");

	private long activeSinceTime = new Date().getTime();

	/**
	 * get formats activeSinceTime on every read, so the text follows that field rather than a
	 * stored value.
	 */
	public final StringProperty activeSince = new SimpleStringProperty("") {

		@Override
		public String get() {

			return DateUtil.format(new Date(activeSinceTime));
		}

	};

	public final BooleanProperty noPersonal = new SimpleBooleanProperty();

	/**
	 * The stored password never comes out here: get returns one asterisk per password byte, or an
	 * empty string when none is set.
	 */
	public final StringProperty password = new SimpleStringProperty() {

		@Override
		public String get() {

			StringBuilder sb = new StringBuilder();

			byte[] pw = credentials.getPassword();
			if (pw != null) {
				for (int i = 0; i < pw.length; i++) {
					sb.append('*');
				}
			}

			return sb.toString();
		}
	};

	public final TransactionalList<RoleFacade> roles = new TransactionalList<>();

	public boolean dirty;

	public UserFacade(User user, AdminViewController controller) {
		this.user = user;
		this.controller = controller;
	}

	@Override
	public User getElement() {
		return user;
	}

	/**
	 * Zero or negative means no login is recorded and gives an empty string.
	 */
	public String getLastLogin() {
		long lastLoginValue = lastLogin.get();
		return lastLoginValue > 0 ? DateUtil.format(new Date(lastLoginValue)) : "";
	}

	public II18nMsg getListMessage() {
		return I18NKeys.userList;
	}

	public II18nMsg getDescription() {
		return user != null ? new I18NMessage(I18NKeys.userDescription, netId) : I18NKeys.newUserDesc;
	}

	@Override
	public boolean use(UndoManager mgr) {
		// The default id for a new facade still goes through adaptUserId, which numbers it if
		// another facade already holds it.
		boolean isNew = super.use(mgr);
		if (isNew) {
			netId.set(I18NMessages.getMessage(I18NKeys.newID));
		}
		return isNew;
	}

	/**
	 * Normalises an id and makes it unique. For "smith_#3" the number 3 is parsed and cut off,
	 * added again, then cut at the first marker, leaving "smith". An unparsable tail, as in
	 * "a_#b", stays but loses its marker, giving "ab". The loop then tries "smith", "smith_#2",
	 * "smith_#3" and so on until no other facade in controller.usersList has that id.
	 */
	private String adaptUserId(String userId) {
		int pos = userId.lastIndexOf(APPENDIX_MARKER);
		int appendix = -1;
		if (pos >= 0) {
			try {
				appendix = Integer.parseInt(userId.substring(pos + APPENDIX_MARKER.length()));
				userId = (userId.substring(0, pos)).trim();
			} catch (NumberFormatException e) {
			}
		}

		userId = userId.replaceAll(APPENDIX_MARKER, "");

		if (appendix >= 0) {
			userId += APPENDIX_MARKER + appendix;
		}

		pos = userId.indexOf(APPENDIX_MARKER);
		if (pos >= 0) {
			userId = userId.substring(0, pos);
		}
		userId = userId.trim();

		int count = 1;
		List<String> names = new ArrayList<>();

		for (UserFacade user : controller.usersList) {
			// This facade is left out, so setting its own id again does not add a suffix.
			if (user != this) {
				names.add(user.netId.get());
			}
		}

		String sName = userId;
		do {
			userId = sName + (count > 1 ? APPENDIX_MARKER + count : "");
			count++;
		} while (names.contains(userId));

		return userId;
	}

	public List<Pair<Object, TransactionalList<?>>> relate(List<?> list, Object ref) {

		// Relates only when ref is a role or null; any other ref returns null.
		return ref == null || ref instanceof RoleFacade ? addRoles(list, (RoleFacade) ref) : null;
	}

	/**
	 * Adds each RoleFacade from toAdd on both sides, skipping other objects, within one
	 * transaction on roles. Each added role becomes the reference for the next, so a batch keeps
	 * its order. Only additions that actually took place are reported.
	 */
	public List<Pair<Object, TransactionalList<?>>> addRoles(List<?> toAdd, RoleFacade ref) {

		roles.startTransaction();

		List<Pair<Object, TransactionalList<?>>> successful = new TransactionalList<>();

		for (Object o : toAdd) {

			if (!(o instanceof RoleFacade)) {
				continue;
			}

			RoleFacade role = (RoleFacade) o;

			if (CollectionsUtil.addIfNew(role.users, this)) {
				successful.add(new Pair<>(this, role.users));
			}

			if (CollectionsUtil.add(roles, role, ref, true)) {
				successful.add(new Pair<>(role, roles));
			}

			ref = role;
		}

		roles.commitTransaction();

		return successful;
	}

	/**
	 * Unlike addRoles, this records a pair for every role in list, whether or not it was linked,
	 * and opens no transaction.
	 */
	public List<Pair<Object, TransactionalList<?>>> unrelate(List<?> list) {

		List<Pair<Object, TransactionalList<?>>> successful = new TransactionalList<>();

		for (Object rel : list) {
			if (rel instanceof RoleFacade) {
				RoleFacade role = (RoleFacade) rel;
				role.users.remove(this);
				successful.add(new Pair<>(this, role.users));
				roles.remove(role);
				successful.add(new Pair<>(role, roles));
			}
		}

		return successful;
	}

	public void refresh() {
		// Skipped for a facade without a User and while dirty, so unsaved edits are not
		// overwritten.
		if (user != null && !dirty) {
			netId.set(user.netId);
			name.set(user.name);
			firstName.set(user.firstName);
			businessUnit.set(user.businessUnit);
			adminNotice.set(user.adminNotice);
			noPersonal.set(user.noPersonal);
			activeSinceTime = user.activeSince;
			lastLogin.set(user.lastLogin);
			credentials.setPassword(user.password);
		}
	}

	/**
	 * Copies only the text fields, not roles, password or flags; the id is made unique so the copy
	 * does not clash with orig.
	 */
	public void copyContent(UserFacade orig) {
		netId.set(adaptUserId(orig.netId.get()));
		name.set(orig.name.get());
		firstName.set(orig.firstName.get());
		businessUnit.set(orig.businessUnit.get());
		adminNotice.set(orig.adminNotice.get());

	}

	/**
	 * lastLogin is not written back, and roles are handled separately by updateRelations.
	 */
	public void updateElement() {
		// synchronize with UserFacade content
		if (user == null) {
			user = new User();
		}
		user.netId = netId.get();
		user.name = name.get();
		user.firstName = firstName.get();
		user.businessUnit = businessUnit.get();
		user.adminNotice = adminNotice.get();
		user.noPersonal = noPersonal.get();
		user.activeSince = activeSinceTime;
		user.password = credentials.getPassword();
	}

	public void updateRelations() {
		// synchronize with UserFacade content
		if (user == null) {
			return; // no user object, hence we have no relations
		}
		user.roles.startTransaction();
		user.roles.clear();

		// Deleted role facades and those whose role object does not exist yet are left out; the
		// clear and the adds run in one transaction.
		for (RoleFacade fRole : roles) {
			if (!fRole.isDeleted() && fRole.role != null) {
				user.roles.add(fRole.role);
			}
		}
		user.roles.commitTransaction();
	}

	public boolean isCurrentUser() {
		if (CurrentUserManager.getDefault().getCurrentUser() == user) {
			return true;
		}

		return false;
	}


	public void setImportedUserFields(ImportedUser o) {
	}


	/**
	 * Uses the User's stored id, so unsaved edits to netId do not show here.
	 */
	@Override
	public String toString() {
		return "UserFacade: '" + (user != null ? user.netId : "no name") + "'";
	}
}
