/*
 * Tracks the current user's session in multi-user mode by writing one tag file per session into a
 * shared online-users directory, with the session's creation time in milliseconds as its content;
 * a session counts as active only while a tag with matching name and time exists. It also keeps
 * text lock files, for admin maintenance and for user administration, in the form "<label> by
 * <session file representation>__<millis>". createSession fails start-up when another user holds
 * the maintenance lock. The persistor's tester and saving events re-check the tag file, and
 * dispose removes this session's locks and tag.
 */
package de.evbenia.admin.access.process;

import de.evbenia.admin.I18NKeys;
import de.evbenia.admin.access.entities.Session;
import de.evbenia.admin.access.entities.User;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.DateUtil;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.startup.NoSuccessfulInitException;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.process.IBackupSupporter;
import de.evbenia.startup.persistence.repository.IMultiUserHandler;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Every component getter resolves through env, so initialize must run before any other method.
 */
public class SessionManager
	implements IApplicationComponent, IMultiUserHandler, IBackupSupporter {

	/**
	 * The maintenance label is the prefix isOtherLock looks for; the user-admin label is never
	 * tested that way.
	 */
	private static final String ADMIN_MAINTENANCE_STRING = "Administrator maintenance"; // NLS // $NON-NLS-1$
	private static final String USER_MAINTENANCE_STRING = "User administration running"; // NLS // $NON-NLS-1$
	/**
	 * Message of the IOException raised when a freshly written lock file reads back as null.
	 */
	private static final String NO_LOCK = "no lock"; // NLS // $NON-NLS-1$

	/**
	 * Reloaded from the system config on each createSession. When true, one user may hold several
	 * sessions told apart by counter; when false, an existing session of the same user triggers
	 * the double-login question.
	 */
	private boolean multiSession;
	// -----------------------------------------------

	private ObjectProperty<Session> currentSession = new SimpleObjectProperty<Session>();
	/**
	 * Bound into AccessControlObservables.hasSession in initialize, so it flips with every
	 * currentSession change.
	 */
	private BooleanExpression hasSession = currentSession.isNotNull();
	//------------------------------------------------
	private boolean justCreated;

	/**
	 * Set when the session directory cannot be read, when a lock write fails or when another
	 * user's lock is found. While set, aboutToEditMM answers false and deleteAdminLock does
	 * nothing.
	 */
	private boolean otherLock;
	//------------------------------------------------

	private Environment env;
	/**
	 * Only checkActiveSessions sets this. createSession does nothing new while it is true, and in
	 * multi-user mode readyToSave depends on it.
	 */
	private BooleanProperty isActiveSession = new SimpleBooleanProperty();

	@Override
	public String getId() {
		return "SessionManager"; //$NON-NLS-1$
	}

	@Override
	public double getPriorityLevel() {
		return 4;
	}

	@Override
	public void initialize(Environment env) {
		// A second call is ignored, so the readyToSave conditions and event listeners are not
		// added twice.
		if (this.env != null) return;

		this.env = env;
		RepositoryPersistor pers = getPersistor();
		if (pers != null) {
			// Skipped when no persistor component is registered.
			pers.setMultiUserHandler(this);
		}
		AccessControlObservables.hasSession.bind(hasSession);
		// Must follow the env assignment, because hookListeners reads the CurrentUserManager
		// through env.
		hookListeners();
	}

	@Override
	public void start() {
		// do nothing
	}

	@Override
	public void dispose() {
		// In single-user mode no tag or lock files were written, so nothing is cleaned up.
		if (AccessControlObservables.isMultiUserMode()) {
			try {
				// If this throws, the user admin lock on the next line is also left in place; the
				// session is still suspended below.
				deleteAdminLock();
				deleteUserAdminLock();
			} catch (IOException e) {
				Logger.logInternalError(this, "Dispose error: Cannot delete admin lock.", e); //$NON-NLS-1$
			}
			suspendSession();
		}
	}

	//-------------------------------------------------------------

	private CurrentUserManager getCuManager() {
		return (CurrentUserManager) env.getComponent("CurrentUserManager"); //$NON-NLS-1$
	}

	private AccessControlManager getAccManager() {
		return (AccessControlManager) env.getComponent("AccessControlManager"); //$NON-NLS-1$
	}

	private RepositoryPersistor getPersistor() {
		return (RepositoryPersistor) env.getComponent("RepositoryPersistor"); //$NON-NLS-1$
	}

	private Resource getSessionDir() {
		return env.policy.getOnlineUsersLocation();
	}

	private Resource getMaintenanceLockFile() {
		return env.policy.getAdminLockFile();
	}

	private Resource getUserAdminLockFile() {
		return env.policy.getUserAdminLockFile();
	}

	private Resource getUserslogFile() {
		return env.policy.getUserslogFile();
	}

	// ------------------------------------------------------------

	public void createSession() {
		// Any exception, including the NoSuccessfulInitException from checkMaintenanceLock, ends
		// in an emergency exit.
		try {
			if (AccessControlObservables.isMultiUserMode()
					&& !isActiveSession.get()) {

				multiSession = SystemConfigManager.getDefault().isMultiSession();
				// Returns null when the user declines a double login, or for a guest with no
				// existing session.
				Session session = createCurrentSession(getCuManager().getCurrentUser().netId);
				// Set before the lock check, because belongsToCurrentUser compares the lock owner
				// with this session's user id.
				currentSession.set(session);

				checkMaintenanceLock();

				if (session != null) {
					writeSessionFile(session);
					Resource usersLogFile = getUserslogFile();
					if (usersLogFile != null) {
						// Produces a line such as "started: u1 <date> <version>...";
						// prepareForBackup later takes the word after ": " as the net id.
						usersLogFile.append("started: " //$NON-NLS-1$
								+ getCuManager().getCurrentUser().netId
								+ " " + new Date() + " " + Logger.VERSION //$NON-NLS-1$ //$NON-NLS-2$
								+ getCuManager().getAdaptedByRepresentation()
								+ "\r\n"); //$NON-NLS-1$
					}
				}
				// Runs even for a null session; checkActiveSessions then returns at once.
				setupSessionTests();

			} else {
				// Reached outside multi-user mode or with an active session. This is a one-shot
				// listener: once loginMode turns positive with no session, it removes itself and
				// retries. justCreated keeps readSessions from logging or setting otherLock on
				// that retry.
				AccessControlObservables.loginMode.addListener(new ChangeListener<Number>() {

					@Override
					public void changed(ObservableValue<? extends Number> o, Number was, Number mode) {
						if (mode != null && mode.intValue() > 0 && currentSession.get() == null) {
							o.removeListener(this);
							justCreated = true;
							createSession();
						}
					}}
				);
			}
		} catch (Exception e) {
			StartUpManager.getDefault().emergencyExit(e);
		}
	}

	/**
	 * Deletes the tag only if it still holds this session's time, appends a " closed:" line, then
	 * clears currentSession, which turns hasSession false.
	 */
	private void suspendSession() {
		Session session = currentSession.get();
		if (session == null) return;
		try {
			deleteSessionFile(session);
		} catch (IOException e) {
			Logger.logInternalError(this, "Can't delete session tag file.", e); //$NON-NLS-1$
		}
		Resource usersLogFile = getUserslogFile();
		if (usersLogFile != null) {
			String logfileText = getCuManager().getCurrentUser().netId + " " //$NON-NLS-1$
					+ new Date() + " " + Logger.VERSION //$NON-NLS-1$
					+ getCuManager().getAdaptedByRepresentation();
			try {
				usersLogFile.append(" closed: " + logfileText + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (IOException e) {
				Logger.logInternalError(this, "Can't write user closed information: " + logfileText, null); //$NON-NLS-1$
			}
		}
		currentSession.set(null);
	}

	/**
	 * Scans the existing tags for this user. In multi-session mode, sessions with counters 0 and 2
	 * give counter 3. In single-session mode, the first match triggers the double-login question,
	 * except on a server. Declining disallows saving and returns null. Accepting deletes that tag
	 * and stops the scan.
	 */
	Session createCurrentSession(String userId) throws IOException {
		// A non-null current session is reused, not replaced; its tag is deleted further down and
		// rewritten by createSession.
		Session activeSession = currentSession.get();
		List<Session> sessions = readSessions();

		justCreated = false;

		int counter = 0;
		for (Session session : sessions) {
			if (session.equalsUser(userId)) {
				if (multiSession) {
					counter = Math.max(counter, session.counter + 1);
				} else {
					if (!FXRunner.isServer) {
						Task task = ExecutionEngine.getActualTask();
						II18nMsg oldMsg = null;
						if (task != null) {
							oldMsg = task.msg;
							// The task's message is swapped for the decision text while the dialog
							// is open and restored on both answers.
							task.setMsg(I18NKeys.doubleLoginDecision);
						}
						Message confirm = Message.createConfirmMessage(I18NKeys.doubleLoginMsg);
						confirm.yesText = I18NKeys.doubleLoginConfirm;
						confirm.noText = I18NKeys.doubleLoginDeny;
						if (Logger.logMessage(confirm) == false) {
							activeSession = null;
							UndoService.getDefault().disallowSave();
							if (task != null) {
								task.setMsg(oldMsg);
							}
							return null;
						}
						if (task != null) {
							task.setMsg(oldMsg);
						}
					}
					deleteSessionFile(session);
					break;
				}
			}
		}
		// Guests never get a new session. For them, and for a reused session, the else branch
		// runs; deleteSessionFile ignores null.
		if (activeSession == null && !getCuManager().isGuest()) {
			activeSession = new Session(userId, new Date().getTime(), counter);
		} else {
			deleteSessionFile(activeSession);
		}
		return activeSession;

	}

	@Override
	public void prepareForBackup() {
		Resource usersLogFile = getUserslogFile();
		String content = ""; //$NON-NLS-1$
		// A missing log or any read failure leaves the users untouched.
		try {
			content = usersLogFile.read();
		} catch (Exception e) {
			return;
		}
		if (content == null) return;
		String[] lines = content.split("\n"); //$NON-NLS-1$
		if (lines.length == 0) return;
		long date = new Date().getTime() - DateUtil.DAY_IN_MILLIS; // yesterday
		for (String line: lines) {
			// For "started: u1 Mon ...", this gives ["started", "u1 Mon ..."], so the net id is
			// "u1". "deleted:" lines yield the removed user, not the one who removed it.
			String[] parts = line.split(": ", 3); //$NON-NLS-1$
			if (parts.length > 1) {
				String netId = parts[1].split(" ", 2)[0]; //$NON-NLS-1$
				User user = getAccManager().getUser(netId);
				if (user != null) {
					user.lastLogin = user == getCuManager().getCurrentUser() ? new Date().getTime() : date;
				}
			}
		}
		getAccManager().saver.marshalUsers(0L);
		getAccManager().finalDirty = true;
	}

	//-----------------------------------------------------------

	private String getMMEditLockString() {
		long lockTime = new Date().getTime();
		// creation without session not possible
		return ADMIN_MAINTENANCE_STRING + " by " + currentSession.get().getFileRepresentation() + "__" + lockTime; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private String getUserAdminLockString() {
		long lockTime = new Date().getTime();
		// creation without session not possible
		return USER_MAINTENANCE_STRING + " by " + currentSession.get().getFileRepresentation() + "__" + lockTime; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Valid only with exactly one "__" and a numeric tail: "X by a__123" passes, "X by a__b__1"
	 * has three parts and fails.
	 */
	private boolean isGoodLockStringFormat(String lock) {
		if (lock == null) return false;
		String[] parts = lock.split("__"); //$NON-NLS-1$
		if (parts.length != 2) return false;
		try {
			Long.parseLong(parts[1]);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Splits a lock into label, owner and time, and resolves the owner to its display
	 * representation; malformed text is reported raw under badLockString.
	 */
	private II18nMsg getLockStringRepresentation(String lock) {
		if (!isGoodLockStringFormat(lock)) return new I18NMessage(I18NKeys.badLockString, lock);
		String[] parts = lock.split("__"); //$NON-NLS-1$
		long time = Long.parseLong(parts[1]);
		parts = parts[0].split(" by "); //$NON-NLS-1$
		String user = getAccManager().getUserRepresentation(parts[1]);
		return new I18NMessage(I18NKeys.lockString, parts[0], user,
				SimpleDateFormat.getDateTimeInstance().format(new Date(time)));
	}

	/**
	 * Returns the text between " by " and "__", or "" when there is no " by ".
	 */
	private String getUserId(String lock) {
		String[] parts = lock.split("__"); //$NON-NLS-1$
		parts = parts[0].split(" by "); //$NON-NLS-1$
		return parts.length > 1 ? parts[1] : ""; //$NON-NLS-1$
	}

	/**
	 * Null when the maintenance lock file has no content.
	 */
	public II18nMsg getLockString() throws IOException {
		String oldLock = getMaintenanceLockFile().read();
		if (oldLock != null) {
			return getLockStringRepresentation(oldLock);
		}
		return null;
	}


	// ------------------------------------------------

	private List<Session> readSessions() {
		List<Session> result = new ArrayList<>();
		if (AccessControlObservables.isMultiUserMode()) {
			List<Resource> members = null;
			Resource dir = getSessionDir();
			try {
				members = dir.members();
			} catch (IOException e) {
				// Logged and flagged only on a first attempt, not on the login-listener retry; the
				// empty result skips duplicate detection.
				if (!justCreated) {
					Logger.logInternalError(this, "Hint: Cannot read other existing sessions.", e); //$NON-NLS-1$
					otherLock = true;
				}
				return Collections.emptyList();
			}
			for (Resource candidate: members) {
				String name = candidate.getName();
				if (name.endsWith("tag")) { //$NON-NLS-1$
					String id = name.substring(0, name.length() - "tag".length() - 1); //$NON-NLS-1$
					Resource file = dir.createResource(name);
					result.add(new Session(id, getTime(file)));
				}
			}
		}
		return result;
	}

	/**
	 * deleteSessionFile and checkActiveSessions compare the stored text with creationTime, so the
	 * value must stay a plain decimal long.
	 */
	void writeSessionFile(Session session) throws IOException {
		Resource sessionFile = env.policy.getSessionTagResource(session.getFileRepresentation());
		sessionFile.write(Long.valueOf(session.creationTime).toString());
	}

	private void deleteSessionFile(Session session) throws IOException {
		if (session == null) return;
		Resource sessionFile = env.policy.getSessionTagResource(session.getFileRepresentation());
		// If the tag now holds another time, it belongs to a newer session with the same name and
		// is kept.
		if (session.creationTime == getTime(sessionFile)) {
			sessionFile.delete();
		}
	}


	private void hookListeners() {
		// Saving requires a non-guest user and either single-user mode or an active session.
		AccessControlObservables.readyToSave.add(getCuManager().guest.not());
		AccessControlObservables.readyToSave.add(
				AccessControlObservables.isMultiUserMode.not()
					.or(isActiveSession));

		// Multiple users are reported whenever isSingleUser is false, including after a directory
		// read error.
		AccessControlObservables.multipleUsersChecker.addListener(t ->
			t.setData(!isSingleUser())
		);

		// Tries to take the maintenance lock, then answers true only with no other lock and either
		// single-user mode or a session. Without a session no lock is written and otherLock keeps
		// its old value. On an exception, the error is shown and no answer is set.
		AccessControlObservables.aboutToEditMM.addListener(t -> {
			try {
				createMMEditLock();
				t.setData((AccessControlObservables.isMultiUserMode() == false || currentSession.get() != null)
						&& otherLock == false);
			} catch (Exception e) {
				Logger.showError(this, I18NKeys.problemMaintenanceLock, e);
			}
		});

		AccessControlObservables.editingMMFinished.addListener(t -> {
			try {
				deleteAdminLock();
			} catch (IOException e) {
				Logger.logInternalError(this, "MM edit finishing error: Cannot delete admin lock.", e); //$NON-NLS-1$
			}
		});
	}

	/**
	 * The tag is re-verified on each tester callback and whenever saving turns true.
	 */
	private void setupSessionTests() {
		RepositoryPersistor pers = getPersistor();
		pers.hookTester(v -> checkActiveSessions());
		pers.saving.addListener((ChangeListener<Boolean>) (o, old, saving) -> {
				if (saving) {
					checkActiveSessions();
				}
		});
	}


	/**
	 * Keeps the read-error message from repeating; cleared once the tag is found again.
	 */
	boolean reported = false;

	/**
	 * A tag whose base name matches the session and whose content equals creationTime marks the
	 * session active. A read error marks it inactive, with one message, only when unsaved changes
	 * exist. No match means the session has expired: it is cleared and saving is disallowed, so
	 * later calls return at once.
	 */
	private void checkActiveSessions() {
		Session session = currentSession.get();
		if (session == null) return;
		try {
			List<Resource> members = getSessionDir().members();
			for (Resource candidate: members) {
				String name = candidate.getName();
				if (name.endsWith("tag") //$NON-NLS-1$
						&& session.isFileRepresentation(FileUtil.getFileName(name))
							&& session.creationTime == getTime(candidate)) {
					isActiveSession.set(true);
					reported = false;
					return;
				}
			}
		} catch (IOException e) {
			if (getPersistor().isDirty()) {
				if (!reported) {
					Logger.showMessage(I18NKeys.errorReadingSessions);
				}
				reported = true;
			}
			isActiveSession.set(false);
			return;
		}
		reported = true;
		currentSession.set(null);
		isActiveSession.set(false);
		Logger.showMessage(I18NKeys.sessionExpired);
		UndoService.getDefault().disallowSave();
	}


	/**
	 * One user admin lock file together with its display message and the owner id parsed from its
	 * text.
	 */
	public static class AdminLock {
		public Resource file;
		public II18nMsg msg;
		public String userId;

		public AdminLock(Resource file, II18nMsg msg, String userId) {
			this.file = file;
			this.msg = msg;
			this.userId = userId;
		}
	}
	public final TransactionalList<AdminLock> lockFiles = new TransactionalList<>();
	/**
	 * Rebuilds lockFiles from "*_user_admin.lock" files whose name prefix differs from the policy
	 * user id. Unreadable files are skipped, and a directory failure leaves the list empty.
	 */
	public void readAdminUsers() {
		try {
			lockFiles.clear();
			Resource dir = getSessionDir();
			List<Resource> members = dir.members();
			for (Resource candidate: members) {
				String name = candidate.getName();
				if (name.endsWith("_user_admin.lock")) {//$NON-NLS-1$
					if (!name.substring(0, name.length() - "_user_admin.lock".length()). //$NON-NLS-1$
							equals(env.policy.userId)) {
						Resource file = dir.createResource(name);
						try {
							String lock = file.read();
							lockFiles.add(new AdminLock(file, getLockStringRepresentation(lock), getUserId(lock)));
						} catch (IOException e) {
							// ignore
						}
					}
				}
			}
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * Inner, not static, so it can reach getAccManager for the display name.
	 */
	public class Unsuspended {
		private Session session;
		public Unsuspended(Session session) {
			this.session = session;
		}
		/**
		 * Builds a new property on each call from the onlineSince text with user and creation
		 * time.
		 */
		public StringProperty getRepresentation() {
			String rep = getAccManager().getUserRepresentation(session.userId);
			return new I18NMessage(I18NKeys.onlineSince, rep,
					SimpleDateFormat.getDateTimeInstance().format(new Date(session.creationTime))).text();
		}
	}
	public final TransactionalList<Unsuspended> unsuspendedSessions = new TransactionalList<>();
	/**
	 * Lists every tag-file session except the current one, as decided by Session.equals.
	 */
	public void readUnsuspendedSessions() {
		List<Session> sessions = readSessions();
		unsuspendedSessions.clear();
		for (Session session: sessions) {
			if (!session.equals(currentSession.get())) {
				unsuspendedSessions.add(new Unsuspended(session));
			}
		}
	}

	/**
	 * Each tag is deleted only if its content still matches, then a "deleted:" line names the
	 * acting user. An IOException skips the log line for that entry only.
	 */
	public void deleteSessions(List<Unsuspended> list) {
		for (Unsuspended entry: list) {
			try {
				deleteSessionFile(entry.session);
				Resource usersLogFile = getUserslogFile();
				if (usersLogFile != null) {
					usersLogFile.append("deleted: " + entry.session.userId + " " //$NON-NLS-1$ //$NON-NLS-2$
							+ new Date() + " " + Logger.VERSION //$NON-NLS-1$
							+ " by " + getCuManager().getCurrentUser().netId + "\r\n"); //$NON-NLS-1$  //$NON-NLS-2$
				}
			} catch (IOException e) {
				// ignore
			}
		}
		readUnsuspendedSessions();
	}

	/**
	 * readAdminUsers filters by file name; this step also drops locks whose owner text equals the
	 * policy user id.
	 */
	public List<II18nMsg> checkLockFiles() {
		readAdminUsers();
		List<II18nMsg> strings = new ArrayList<>();
		for (AdminLock lock: lockFiles) {
			if (lock.userId.equals(env.policy.userId) == false) {
				strings.add(lock.msg);
			}
		}
		return strings;
	}

	/**
	 * Deletion failures are ignored; the list is re-read afterwards, so entries that failed to
	 * delete stay visible.
	 */
	public void deleteLocks(List<AdminLock> toBeDeleted) {
		for (AdminLock lock: toBeDeleted) {
			Resource file = lock.file;
			try {
				file.delete();
			} catch (IOException e) {
				// ignore
			}
		}
		readAdminUsers();
	}

	@Override
	public boolean isMultiUserMode() {
		return AccessControlObservables.isMultiUserMode();
	}

	/**
	 * In multi-user mode this is true only when exactly one tag exists and it is this session's.
	 * Two tags give false even if one is ours. A read error shows a message and gives false.
	 */
	@Override
	public boolean isSingleUser() {
		if (AccessControlObservables.isSingleUserMode()) return true;

		try {
			int count = 0;
			List<Resource> members = getSessionDir().members();
			Resource tagFile = null;
			for (Resource candidate: members) {
				if (candidate.getName().endsWith("tag")) { //$NON-NLS-1$
					count++;
					tagFile = candidate;
				}
			}
			Session session = currentSession.get();
			if (count == 1 && session != null && tagFile != null
					&& session.isFileRepresentation(
							FileUtil.getFileName(tagFile.getName()))) {
				return true;
			}
		} catch (IOException e) {
			Logger.showError(this, I18NKeys.errorReadingSessions, e);
		}
		return false;
	}

	@Override
	public boolean isCurrentUserId(String userId) {
		return getCuManager().isCurrentUserId(userId);
	}

	//-------------------------------------------------------

	private boolean lockSet;
	/**
	 * lockSet becomes true even when no session exists or creation fails, so a repeated true call
	 * does not retry. false deletes the file only after a true call.
	 */
	public void setUserAdminLock(boolean doit) {
		if (doit) {
			if (!lockSet) {
				try {
					if (currentSession.get() != null) {
						createUserAdminLock();
					}
				} catch (Exception e) {
					Logger.logInternalError(this, "Problem creating user admin lock", e); //$NON-NLS-1$
				}
			}
			lockSet = true;
		} else {
			if (lockSet) {
				deleteUserAdminLock();
				lockSet = false;
			}
		}
	}

	/**
	 * Overwrites unconditionally, unlike createLock, which respects an existing lock.
	 */
	private void createUserAdminLock() throws IOException {
		if (AccessControlObservables.isMultiUserMode()) {
			getUserAdminLockFile().write(getUserAdminLockString());
		}
	}

	private void deleteUserAdminLock() {
		try {
			getUserAdminLockFile().delete();
		} catch (IOException e) {
			// ignore
		}
	}


	private void createMMEditLock() throws IOException {
		if (currentSession.get() != null) {
			createLock(getMMEditLockString(), getMaintenanceLockFile());
		}
	}


	/**
	 * Only a lock starting with the maintenance label and owned by someone else blocks start-up.
	 */
	private void checkMaintenanceLock() throws IOException, NoSuccessfulInitException {
		String lockString = getMaintenanceLockFile().read();
		if (isOtherLock(lockString)) {
			throw new NoSuccessfulInitException(
					new I18NMessage(I18NKeys.isLocked, getLockStringRepresentation(lockString)),
					true);
		}
	}


	/**
	 * Deletes only a lock owned by the current user, so another user's lock is never removed.
	 */
	private void deleteAdminLock() throws IOException {
		if (otherLock == false) {
			Resource file = getMaintenanceLockFile();
			String oldLock = file.read();
			if (oldLock != null) {
				if (belongsToCurrentUser(oldLock)) file.delete();
			}
		}
	}

	private boolean isOtherLock(String lockString) {
		if (lockString != null && lockString.startsWith(ADMIN_MAINTENANCE_STRING)) {
			if (!belongsToCurrentUser(lockString)) return true;
		}
		return false;
	}

	/**
	 * Compares the text after " by " with session.userId; without a session this is false. Text
	 * that cannot be split throws and counts as the current user's.
	 */
	private boolean belongsToCurrentUser(String lock) {
		try {
			String[] parts = lock.split("__"); //$NON-NLS-1$
			parts = parts[0].split(" by "); //$NON-NLS-1$
			String netId = parts[1];
			Session session = currentSession.get();
			if (session != null && netId.equals(session.userId)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * An existing well-formed lock is kept if it is ours, or flagged and reported if not; a
	 * malformed one is replaced. The write is read back: null or an exception sets otherLock, and
	 * different content means a concurrent writer won, which is handled as that other lock.
	 */
	private void createLock(String lockText, Resource lockFile) throws IOException {
		otherLock = false;
		String oldLock = lockFile.read();

		if (oldLock != null) {
			if (isGoodLockStringFormat(oldLock)) {
				if (belongsToCurrentUser(oldLock)) return;
				handleOtherExistingLock(oldLock);
				return;
			} else { // invalid
				lockFile.delete();
			}
		}

		String written = null;
		try {
			lockFile.write(lockText);
			written = lockFile.read();
			if (written == null) throw new IOException(NO_LOCK);
		} catch (Exception e) {
			Logger.logInternalError(this, "Network problem during creation of lock file.", e); //$NON-NLS-1$
			otherLock = true;
			return;
		}
		if (!written.equals(lockText)) {
			handleOtherExistingLock(written);
		}
	}

	private void handleOtherExistingLock(String lock) {
		otherLock = true;
		Message problems = Message.createCoverMessage(this, I18NKeys.inUse);
		problems.addInfo(getLockStringRepresentation(lock));
		Logger.logMessage(problems);
	}


	/**
	 * Missing, unreadable or non-numeric content yields 0.
	 */
	private long getTime(Resource file) {
		long time = 0;
		try {
			time = Long.parseLong(file.read());
		} catch (Exception e) {
			// nothing
		}
		return time;
	}

}
