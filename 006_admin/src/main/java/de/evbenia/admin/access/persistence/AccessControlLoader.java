/*
 * Loads a repository's access-control data (users, access groups with their rules, and roles) into
 * the AccessControlManager's store, and replays access-control change records by merging a decoded
 * snapshot into that store. loadData opens the users, groups and roles streams from the
 * RepositoryPersistor in that order. Each reader checks a 127 marker and a version byte, then
 * hands off to a per-version decoder. Older formats are flat streams read until EOF; newer ones
 * are zip archives with one object per numerically named entry. applyChangeItem decodes a change
 * record into a fresh AccessControlDataStore with the same readers, then synchronizes the live
 * store against it in four passes (roles, users, groups with rules, then role relations),
 * collecting AdminDataRecord entries for the history. The passes share the instance flags
 * rolesChanged, usersChanged and groupsChanged and the newRules map, which decide what gets
 * marshalled again.
 */
package de.evbenia.admin.access.persistence;

import de.evbenia.admin.I18NKeys;
import de.evbenia.admin.access.entities.AccessControlDataStore;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.admin.history.process.AdminDataRecord;
import de.evbenia.admin.history.process.AdminDataRecordKey;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.accessControl.IAdminChangeItem;
import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.IAdminHistoryLoader;
import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.persistence.process.ZipPersistor;
import de.evbenia.startup.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.InconsistentDataStructureException;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Serves both as the startup loader for the access-control files and as the history loader for
 * admin records. One instance keeps the disposal flag, the shared change flags and the collected
 * view-creation items across calls.
 */
public class AccessControlLoader implements IDataLoader, IAdminHistoryLoader {
	
	/**
	 * Source of the repository streams and the login mode. It must be set with
	 * setRepositoryPersistor before loadData or applyChangeItem, since both dereference it.
	 */
	private RepositoryPersistor pers;
	
	/**
	 * Owner of the live store that loadData fills and that applyChangeItem synchronizes; it also
	 * provides the saver used to write changed parts back.
	 */
	private final AccessControlManager mgr;
	
	/**
	 * Orders zip entry names numerically, so entry "10" follows "9" instead of sorting between "1"
	 * and "2" as strings would; this is the order in which objects are added to the store. A name
	 * that is not a decimal integer makes Integer.parseInt throw NumberFormatException.
	 */
	private Comparator<String> comparator = new Comparator<String>() {
		
		@Override
		public int compare(final String o1, final String o2) {
			final int first = Integer.parseInt(o1);
			final int second = Integer.parseInt(o2);
			return first-second;
		}};
		
	/**
	 * Set by dispose. The readers test it between records or references and stop early; the
	 * zip-based readers then return false, which the dispatching reader turns into an
	 * incomplete-file error.
	 */
	private boolean disposed;
	
	/**
	 * Rules created while synchronizing a group's rules, keyed by their target group. It is
	 * rebuilt at the start of each synchronizeGroups call and cleared at its end, so
	 * synchronizeRules relies on being called from there.
	 */
	private MapOfLists<AccessGroup, AccessRule> newRules;
		
	/**
	 * Becomes true when loadData finishes without throwing, including when there is no repository
	 * file or access control is switched off.
	 */
	public final BooleanProperty dataLoaded = new SimpleBooleanProperty();
	
	public AccessControlLoader(final AccessControlManager mgr) {
		this.mgr = mgr;
	}

	public void setRepositoryPersistor(final RepositoryPersistor pers) {
		this.pers = pers;
	}
	
	@Override
	public double getPriorityLevel() {
		return 2.0;
	}
	
	@Override
	public II18nMsg getLoadDescription() {
		return I18NKeys.loadTask;
	}

	@Override
	public II18nMsg getInitDescription() {
		return null; // no sub tasks available
	}

	/**
	 * Only raises the flag; a running read notices it at its next check rather than being
	 * interrupted.
	 */
	@Override
	public void dispose() {
		disposed = true;
	}
	
	@Override
	public void loadData() throws IOException {
		
		// Without a repository file, or in the no-access-control mode, nothing is read and the
		// store stays as it is.
		if (pers.hasRepositoryFile()) {
			// load data sequentially
			
			byte loginMode = pers.getLoginMode();
			if (loginMode != AccessControlObservables.MODE_NO_ACCESS_CONTROL) {
				// read user file
				DataInputStream in = null;
				// The persistor reports a missing entry as an IOException whose message starts
				// with "no entry found". That case becomes an InconsistentDataStructureException
				// naming the missing file, while other IOExceptions pass through unchanged.
				try {
					in = new DataInputStream( pers.getUsersData());
				} catch (IOException e) {
					if (e.getMessage().startsWith("no entry found")) { 
						throw new InconsistentDataStructureException("Data inconsistency: "
								+ "This repository does not have a user access file.");
					}
					throw e;
				}
				
				// The login mode is checked only after the users stream is open, so the stream is
				// closed here before throwing.
				if (!AccessControlObservables.isValidLoginMode(loginMode)) {
					try { in.close(); } catch (IOException e) {}
					throw new InconsistentDataStructureException("Data inconsistency: "
							+ "There is a user access file, but with the wrong login mode.");
				}

				// Users are read first, then groups, then roles, because the role readers resolve
				// their user and group references against what is already in the store. Each
				// reader closes the stream it is given.
				readUsers(in, mgr.getStore());
				
				// read groups file
				in = null;
				try {
					in = new DataInputStream( pers.getAccessGroupData());
				} catch (IOException e) {
					if (e.getMessage().startsWith("no entry found")) { 
						throw new InconsistentDataStructureException("Data inconsistency: "
								+ "This repository does not have a user access rule file.");
					}
					throw e;
				}
				readGroups(in, mgr.getStore());

				// read roles file
				in = null;
				try {
					in = new DataInputStream( pers.getRolesData());
				} catch (IOException e) {
					if (e.getMessage().startsWith("no entry found")) { 
						throw new InconsistentDataStructureException("Data inconsistency: "
								+ "This repository does not have a user role file.");
					}
					throw e;
				}
				readRoles(in, mgr.getStore());
				
			}
		}
		
		dataLoaded.set(true);
	}
	
	@Override
	public void initializeData() {

		mgr.resetOriginalState();

		mgr.adaptGroups();
	}
	
	/**
	 * Reads the header and picks the reader by version. A first byte of 127 is followed by the
	 * version byte, so the bytes 127, 11 select readUsersV11. Any other first byte leaves version
	 * at 0, which no branch accepts, so such a file is rejected as unsupported. The stream is
	 * closed in every case, and a false result from the version reader becomes an "incomplete"
	 * error.
	 */
	private void readUsers(final DataInputStream in, final AccessControlDataStore store) throws IOException {
		
		boolean loopComplete = false;
		
		try {

			int version = 0;
			final byte firstByte = in.readByte();
			if (firstByte == 127) {
				version = in.readByte();
			}
			
			if (version == 7)
				loopComplete = readUsersV7(in, store);
			else
				if (version == 8)
					loopComplete = readUsersV8(in, store);
				else
					if (version == 9)
						loopComplete = readUsersV9(in, store);
					else
						if (version == 10)
							loopComplete = readUsersV10(in, store);
						else
							if (version == 11)
								loopComplete = readUsersV11(in, store);
							else
								throw new InconsistentDataStructureException("Repository version problem: "
										+ "The repository user file version is not supported.");

		} finally {
			try { in.close(); } catch (IOException e) {}
		}
		
		if (!loopComplete)
			throw new InconsistentDataStructureException("Data inconsistency: "
					+ "The user access file is not complete.");
	}

	/**
	 * Flat format with no per-record framing: records follow each other until EOFException.
	 * loopComplete drops to false as soon as a record's netId is read and returns to true only
	 * after its password. EOF inside a record therefore yields false, and so does a body that is
	 * empty after the header (EOF at the first netId). Users are found or created by netId.
	 */
	private boolean readUsersV7(final DataInputStream in, final AccessControlDataStore store) throws IOException {
		boolean loopComplete = false;

		try {
			while (!disposed) {
				final String netId = in.readUTF();
				loopComplete = false;
				final User user = store.findOrCreateUser(netId);
				user.name = in.readUTF();
				user.firstName = in.readUTF();
				user.businessUnit = in.readUTF();
				user.adminNotice = in.readUTF();
				user.activeSince = in.readLong();
				// The password is stored as a one-byte length followed by that many bytes.
				final byte length = in.readByte();
				final byte[] passwd = new byte[length];
				for (int i = 0; i < length; ++i)
					passwd[i] = in.readByte();
				user.password = passwd;
				loopComplete = true;
			}
		} catch (EOFException e) {
			// means that all data is analyzed
		}
		return loopComplete;
	}
	
	/**
	 * Buffers as many bytes as available() reports on the outer stream and parses them as a zip
	 * archive from memory. Each entry holds exactly one user, keyed by netId.
	 */
	private boolean readUsersV8(final DataInputStream stream, final AccessControlDataStore store) throws IOException {
		final int count = stream.available();
		final byte[] buffer = new byte[count];
		stream.read(buffer);
		
		final ZipPersistor zip = new ZipPersistor();
		final ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(buffer));
		zip.populate(zis);
		
		final String[] names = zip.getEntryNames();
		Arrays.sort(names, comparator);
		for (final String name : names) {
			if (disposed)
				return false;
			final DataInputStream in = new DataInputStream(zip.getAsInputStream(name));
			final String netId = in.readUTF();
			final User user = store.findOrCreateUser(netId);
			user.name = in.readUTF();
			user.firstName = in.readUTF();
			user.businessUnit = in.readUTF();
			user.adminNotice = in.readUTF();
			user.activeSince = in.readLong();
			final byte passwordLength = in.readByte();
			final byte[] passwd = new byte[passwordLength];
			for (int j = 0; j < passwordLength; ++j)
				passwd[j] = in.readByte();
			user.password = passwd;
			// available() on the entry stream serves as the end-of-entry test: any byte left after
			// the password means the entry does not match this layout, and the whole file counts
			// as incomplete.
			if (in.available() != 0)
				return false;
		}
		return true;
	}
	
	/**
	 * Same layout as version 8, except that each entry starts with an int id used to find or
	 * create the user; the netId follows as an ordinary field.
	 */
	private boolean readUsersV9(final DataInputStream stream, final AccessControlDataStore store) throws IOException {
		final int count = stream.available();
		final byte[] buffer = new byte[count];
		stream.read(buffer);
		
		final ZipPersistor zip = new ZipPersistor();
		final ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(buffer));
		zip.populate(zis);
		
		final String[] names = zip.getEntryNames();
		Arrays.sort(names, comparator);
		for (final String name : names) {
			if (disposed)
				return false;
			final DataInputStream in = new DataInputStream(zip.getAsInputStream(name));
			final int id = in.readInt();
			final User user = store.findOrCreateUser(id);
			user.netId = in.readUTF();
			user.name = in.readUTF();
			user.firstName = in.readUTF();
			user.businessUnit = in.readUTF();
			user.adminNotice = in.readUTF();
			user.activeSince = in.readLong();
			final byte passwordLength = in.readByte();
			final byte[] passwd = new byte[passwordLength];
			for (int j = 0; j < passwordLength; ++j)
				passwd[j] = in.readByte();
			user.password = passwd;
			if (in.available() != 0)
				return false;
		}
		return true;
	}
	
	/**
	 * Reads the zip archive straight from the stream instead of buffering it. It also adds the
	 * noPersonal flag between the admin notice and activeSince; the field order must match
	 * exactly, since DataInputStream has no field markers.
	 */
	private boolean readUsersV10(final DataInputStream stream, final AccessControlDataStore store) throws IOException {
		final ZipPersistor zip = new ZipPersistor();
		final ZipInputStream zis = new ZipInputStream(stream);
		zip.populate(zis);
		
		final String[] names = zip.getEntryNames();
		Arrays.sort(names, comparator);
		for (final String name : names) {
			if (disposed)
				return false;
			final DataInputStream in = new DataInputStream(zip.getAsInputStream(name));
			final int id = in.readInt();
			final User user = store.findOrCreateUser(id);
			user.netId = in.readUTF();
			user.name = in.readUTF();
			user.firstName = in.readUTF();
			user.businessUnit = in.readUTF();
			user.adminNotice = in.readUTF();
			user.noPersonal = in.readBoolean();
			user.activeSince = in.readLong();
			final byte passwordLength = in.readByte();
			final byte[] passwd = new byte[passwordLength];
			for (int j = 0; j < passwordLength; ++j)
				passwd[j] = in.readByte();
			user.password = passwd;
			if (in.available() != 0)
				return false;
		}
		return true;
	}

	/**
	 * Version 10 plus lastLogin after activeSince; this is the newest user format that readUsers
	 * accepts.
	 */
	private boolean readUsersV11(final DataInputStream stream, final AccessControlDataStore store) throws IOException {
		final ZipPersistor zip = new ZipPersistor();
		final ZipInputStream zis = new ZipInputStream(stream);
		zip.populate(zis);
		
		final String[] names = zip.getEntryNames();
		Arrays.sort(names, comparator);
		for (final String name : names) {
			if (disposed)
				return false;
			final DataInputStream in = new DataInputStream(zip.getAsInputStream(name));
			final int id = in.readInt();
			final User user = store.findOrCreateUser(id);
			user.netId = in.readUTF();
			user.name = in.readUTF();
			user.firstName = in.readUTF();
			user.businessUnit = in.readUTF();
			user.adminNotice = in.readUTF();
			user.noPersonal = in.readBoolean();
			user.activeSince = in.readLong();
			user.lastLogin = in.readLong(); // new in version 11
			final byte passwordLength = in.readByte();
			final byte[] passwd = new byte[passwordLength];
			for (int j = 0; j < passwordLength; ++j)
				passwd[j] = in.readByte();
			user.password = passwd;
			if (in.available() != 0)
				return false;
		}
		return true;
	}
	
	/**
	 * Same header scheme as readUsers, accepting group file versions 2 to 4; a stream without the
	 * 127 marker is rejected as unsupported.
	 */
	private void readGroups(final DataInputStream in, final AccessControlDataStore store) throws IOException {
		
		boolean loopComplete = false;
		
		try {

			int version = 0;
			final byte firstByte = in.readByte();
			if (firstByte == 127) {
				version = in.readByte();
			}
			
			if (version == 2)
				loopComplete = readGroupsV2(in, store);
			else
				if (version == 3)
					loopComplete = readGroupsV3(in, store);
				else 
					if (version == 4)
						loopComplete = readGroupsV4(in, store);
					else
						throw new InconsistentDataStructureException("Repository version problem: "
								+ "The repository user access rule file version is not supported.");

		} finally {
			try { in.close(); } catch (IOException e) {}
		}
		
		if (!loopComplete)
			throw new InconsistentDataStructureException("Data inconsistency: "
					+ "The user access rule file is not complete.");
	}

	/**
	 * Flat format read until EOF, like readUsersV7. Each group is added to the store before its
	 * rules are read, so a group cut off mid-rule is already in the store when false is returned.
	 * Per rule, the string before type and privilege is read and dropped, and both values are full
	 * ints in this version.
	 */
	private boolean readGroupsV2(final DataInputStream in, final AccessControlDataStore store) throws IOException {
	
		boolean loopComplete = false;
		
		try {
			while (!disposed) {
				final String name = in.readUTF();
				loopComplete = false;
				in.readInt(); // not used
					
				final AccessGroup group = new AccessGroup();
				group.name = name;
				store.add(group);
				
				final int size = in.readInt();
				group.rules.clear();
				for (int i = 0; i < size; ++i) {
					final AccessRule rule = new AccessRule();
					in.readUTF(); // no more used
					rule.type = in.readInt();
					rule.setPrivilege(in.readInt());
					group.rules.add(rule);
					rule.group = group;								
				}
				loopComplete = true;
			}
		} catch (EOFException e) {
			// means that all data is analyzed
		}
		return loopComplete;
	}
	
	/**
	 * Zip format with one group per entry. Rules now store the key as a short, and type and
	 * privilege as single bytes.
	 */
	private boolean readGroupsV3(final DataInputStream stream, final AccessControlDataStore store) throws IOException {
		final int count = stream.available();
		final byte[] buffer = new byte[count];
		stream.read(buffer);
		
		final ZipPersistor zip = new ZipPersistor();
		final ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(buffer));
		zip.populate(zis);
		
		final String[] names = zip.getEntryNames();
		Arrays.sort(names, comparator);
		for (final String key : names) {
			if (disposed)
				return false;
			final DataInputStream in = new DataInputStream(zip.getAsInputStream(key));
			final String name = in.readUTF();
			final AccessGroup group = new AccessGroup();
			group.name = name;
			store.add(group);
			
			final int ruleSize = in.readInt();
			group.rules.clear();
			for (int i = 0; i < ruleSize; ++i) {
				final AccessRule rule = new AccessRule();
				// Worked values: a stored -1 becomes 65535 and -32768 becomes 32768, while
				// non-negative keys are kept as they are.
				rule.key = in.readShort(); // keys are stored as signed short; convert to unsigned
				if (rule.key < 0)
					rule.key += 65536;
				rule.type = in.readByte();
				rule.setPrivilege(in.readByte());
				group.rules.add(rule);
				rule.group = group;
			}
			if (in.available() != 0)
				return false;
		}
		return true;
	}
	
	/**
	 * Shared change flag. readGroupsV4 uses it to decide whether to rewrite the groups file, and
	 * the synchronize methods raise it so applyChangeItem knows whether to marshal the groups
	 * again. readGroupsV4 and applyChangeItem reset it before use.
	 */
	private boolean groupsChanged;

	/**
	 * Each entry adds a group id before the name, and only groups that have rules are kept. A
	 * group named PROTECTED refills the store's noReadGroup, and any other name becomes a new
	 * group with the stored id. A group without rules is skipped; if its name ends with _personal,
	 * groupsChanged is raised so the groups file is written again without it once all entries are
	 * read.
	 */
	private boolean readGroupsV4(final DataInputStream stream, final AccessControlDataStore store) throws IOException {
		final ZipPersistor zip = new ZipPersistor();
		final ZipInputStream zis = new ZipInputStream(stream);
		zip.populate(zis);
		
		final String[] names = zip.getEntryNames();
		Arrays.sort(names, comparator);
		groupsChanged = false;
		for (final String key : names) {
			if (disposed)
				return false;
			final DataInputStream in = new DataInputStream(zip.getAsInputStream(key));
			final int id = in.readInt();
			final String name = in.readUTF();
			AccessGroup group = null;
			final int ruleSize = in.readInt();
			if (ruleSize > 0) {
				if ("PROTECTED".equals(name))
					group = store.noReadGroup;
				else {
					group = new AccessGroup();
					group.id = id;
					group.name = name;
					store.add(group);
				}
				
				group.rules.clear();
				for (int i = 0; i < ruleSize; ++i) {
					final AccessRule rule = new AccessRule();
					rule.key = in.readShort(); // keys are stored as signed short; convert to unsigned
					if (rule.key < 0)
						rule.key += 65536;
					rule.type = in.readByte();
					rule.setPrivilege(in.readByte());
					group.rules.add(rule);
					rule.group = group;
				}
			}
			else {
				// an empty personal group is ignored; the groups file is rewritten below
				if (name.endsWith("_personal")) {
					groupsChanged = true;
				}
			}
			if (in.available() != 0)
				return false;
		}
		// The rewrite goes through the manager's saver with timestamp 0, whichever store was
		// passed in, and marks the manager dirty.
		if (groupsChanged) { // ensure changes are saved
			mgr.saver.marshalAccessGroups(0L);
			mgr.finalDirty = true;
		}
		groupsChanged = false;
		return true;
	}

	/**
	 * Same header scheme as readUsers, accepting role file versions 1 to 3.
	 */
	private void readRoles(final DataInputStream in, final AccessControlDataStore store) throws IOException {

		boolean loopComplete = false;
		
		try {

			int version = 0;
			final byte firstByte = in.readByte();
			if (firstByte == 127) {
				version = in.readByte();
			}
			
			if (version == 1)
				loopComplete = readRolesV1(in, store);
			else
				if (version == 2)
					loopComplete = readRolesV2(in, store);
				else
					if (version == 3)
						loopComplete = readRolesV3(in, store);
					else
					throw new InconsistentDataStructureException("Repository version problem: "
							+ "The repository user roles file version is not supported.");

		} finally {
			try { in.close(); } catch (IOException x) {}
		}
		
		if (!loopComplete)
			throw new InconsistentDataStructureException("Data inconsistency: "
					+ "The user access roles file is not complete.");
	}

	/**
	 * Flat format read until EOF. Roles are matched by name, so a name seen twice extends the same
	 * role, and the old name "is Admin" is stored as "Administrator". Users are referenced by
	 * their position in store.getUsers(), and an index outside that list is skipped. Groups are
	 * referenced by name: the first group with that name is used, and a missing one is created on
	 * the spot.
	 */
	private boolean readRolesV1(final DataInputStream in, final AccessControlDataStore store) throws IOException {
		boolean loopComplete = false;

		try {

			while (!disposed) {
				String name = in.readUTF();
				if ("is Admin".equals(name))
					name = "Administrator";
				loopComplete = false;

				// find a role instance with same name (rely on uniqueness of names)

				Role role = null;
				for (final Role candidate : store.getRoles()) {
					if (name.equals(candidate.name)) {
						role = candidate;
						break;
					}
				}

				if (role == null) {
					// no role with that name yet; create it

					role = new Role();
					role.name = name;
					store.add(role);
				}

				int size = in.readInt();

				for (int i = 0; i < size; ++i) {
					final int index = in.readInt();
					try {
						final User user = store.getUsers().get(index);
						store.relateUserAndRole(role, user);
					} catch (final IndexOutOfBoundsException x) {
						// nothing to do
					}
				}

				size = in.readInt();

				for (int i = 0; i < size; ++i) {
					final String newGroupName = in.readUTF();
					boolean groupExists = false;

					// the first group with that name is related
					for (final AccessGroup group : store.getGroups()) {
						if (group.name.equals(newGroupName)) {
							groupExists = true;
							store.relateRoleAndGroup(role, group);
							break;
						}
					}

					if (!groupExists) {
						final AccessGroup accGroup = new AccessGroup();
						accGroup.name = newGroupName;
						store.add(accGroup);
						store.relateRoleAndGroup(role, accGroup);
					}
				}
				loopComplete = true;
			}
		} catch (EOFException e) {
			// means that all data is analyzed
		}
		return loopComplete;
	}
	
	/**
	 * Zip format with one role per entry. The names Administrator and Import Manager map onto the
	 * store's adminRole and importRole instead of creating roles. User and group references are
	 * positions in the store's lists; unlike version 1, an index out of range makes the file
	 * incomplete. Disposal is checked only inside the reference loops, so an entry without
	 * references is still read after dispose.
	 */
	private boolean readRolesV2(final DataInputStream stream, final AccessControlDataStore store) throws IOException {
		final int count = stream.available();
		final byte[] buffer = new byte[count];
		stream.read(buffer);
		
		final ZipPersistor zip = new ZipPersistor();
		final ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(buffer));
		zip.populate(zis);
		
		final String[] names = zip.getEntryNames();
		Arrays.sort(names, comparator);

		for (final String key : names) {
			final DataInputStream in = new DataInputStream(zip.getAsInputStream(key));
			final String name = in.readUTF();
			Role role = null;
			if ("Administrator".equals(name)) {
				role = store.adminRole;
			} else
				if ("Import Manager".equals(name)) {
					role = store.importRole;
				} else {
					role = new Role();
					role.name = name;
					store.add(role);
				}

			int size = in.readInt();

			for (int i = 0; i < size; ++i) {
				if (disposed)
					return false;
				final int index = in.readInt();
				try {
					final User user = store.getUsers().get(index);
					store.relateUserAndRole(role, user);
				} catch (final IndexOutOfBoundsException x) {
					return false;
				}
			}

			size = in.readInt();

			for (int i = 0; i < size; ++i) {
				if (disposed)
					return false;
				final int index = in.readInt();
				try {
					final AccessGroup group = store.getGroups().get(index);
					store.relateRoleAndGroup(role, group);
				} catch (final IndexOutOfBoundsException x) {
					return false;
				}
			}
			if (in.available() != 0)
				return false;
		}
		return true;
	}

	/**
	 * Each entry starts with the role id, which is applied only to newly created roles; the fixed
	 * Administrator and Import Manager roles keep their own id. References are ids resolved with
	 * store.getUser and store.getGroup rather than list positions. If such a lookup throws
	 * IndexOutOfBoundsException, the file counts as incomplete.
	 */
	private boolean readRolesV3(final DataInputStream stream, final AccessControlDataStore store) throws IOException {
		final ZipPersistor zip = new ZipPersistor();
		final ZipInputStream zis = new ZipInputStream(stream);
		zip.populate(zis);
		
		final String[] names = zip.getEntryNames();
		Arrays.sort(names, comparator);

		for (final String key : names) {
			final DataInputStream in = new DataInputStream(zip.getAsInputStream(key));
			// index first holds the role id and is then reused for each user and group reference.
			int index = in.readInt();
			final String name = in.readUTF();
			Role role = null;
			if ("Administrator".equals(name)) {
				role = store.adminRole;
			} else
				if ("Import Manager".equals(name)) {
					role = store.importRole;
				} else {
					role = new Role();
					role.id = index;
					role.name = name;
					store.add(role);
				}

			int size = in.readInt();

			for (int i = 0; i < size; ++i) {
				if (disposed)
					return false;
				index = in.readInt();
				try {
					final User user = store.getUser(index);
					store.relateUserAndRole(role, user);
				} catch (final IndexOutOfBoundsException x) {
					return false;
				}
			}

			size = in.readInt();

			for (int i = 0; i < size; ++i) {
				if (disposed)
					return false;
				index = in.readInt();
				try {
					final AccessGroup group = store.getGroup(index);
					store.relateRoleAndGroup(role, group);
				} catch (final IndexOutOfBoundsException x) {
					return false;
				}
			}
			if (in.available() != 0)
				return false;
		}
		return true;
	}
	
	/**
	 * Only change records of type 3 are decoded here; any other type yields null. The entry holds
	 * three length-prefixed blocks in the order users, roles, groups. Each block is a complete
	 * file, header included, in the form that readUsers, readRoles and readGroups expect.
	 */
	@Override
	public IChangeItem readChangeRecordEntry(final byte type, final DataInputStream in) {
		
		if (type != 3)
			return null;
		
		final AccessControlChangeItem accessItem = new AccessControlChangeItem();
		
		try {
			int length = in.readInt();
			accessItem.users = readBlock(in, length);
			
			length = in.readInt();
			accessItem.roles = readBlock(in, length);
			
			length = in.readInt();
			accessItem.groups = readBlock(in, length);
		} catch (IOException e) {
			// ignored; the item keeps what has been read so far
		}
		
		return accessItem;
	}
	
	/**
	 * Copies exactly length bytes into a new array, reading chunks of at most 8192 bytes because
	 * read may return fewer bytes than asked. The output buffer grows with the data actually read,
	 * so a large declared length allocates nothing up front. For length 20000 and calls that fill
	 * their request, the reads ask for 8192, 8192 and 3616 bytes. A stream that ends early throws
	 * EOFException, and length 0 returns an empty array.
	 */
	private static byte[] readBlock(final DataInputStream in, final int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid block length: " + length);
		final byte[] chunk = new byte[8192];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			final int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Handles an AccessControlChangeItem by decoding its three blocks into a fresh
	 * AccessControlDataStore and merging that snapshot into the manager's store; only this case
	 * returns true.
	 */
	@Override
	public boolean applyChangeItem(final IChangeItem item, final String userId, final long lastModified) throws ApplyChangeRecordException {
		
		if (item instanceof AccessControlChangeItem) {
			
			final AccessControlChangeItem accessItem = (AccessControlChangeItem) item;
		
			
			final AccessControlDataStore newStore = new AccessControlDataStore();
			
			try {
				// Groups are decoded before roles, although the record stores roles second,
				// because role entries reference users and groups already present in the store.
				readUsers(new DataInputStream(new ByteArrayInputStream(accessItem.users)), newStore);
				readGroups(new DataInputStream(new ByteArrayInputStream(accessItem.groups)), newStore);
				readRoles(new DataInputStream(new ByteArrayInputStream(accessItem.roles)), newStore);
			} catch (IOException e) {
				throw new ApplyChangeRecordException(e);
			}

			// Each pass adds history records and raises the shared flags. Role relations come last
			// because they resolve users and groups in the target by the ids the earlier passes
			// copied.
			List<AdminDataRecord> allRecords = new ArrayList<AdminDataRecord>();

			rolesChanged = false;
			List<AdminDataRecord> records = synchronizeRoles(mgr.getStore(), newStore, true);
			if (!records.isEmpty()) {
				allRecords.addAll(records);
				rolesChanged = true;
			}

			usersChanged = false;
			records = synchronizeUsers(mgr.getStore(), newStore, true, true);
			if (!records.isEmpty()) {
				allRecords.addAll(records);
				usersChanged = !records.isEmpty();
			}

			// groupsChanged is also raised for changes that leave no record, such as personal
			// groups or rule reordering, so the group records are taken only when the flag is set.
			groupsChanged = false;
			records = synchronizeGroups(mgr.getStore(), newStore, true);
			if (groupsChanged)
				allRecords.addAll(records);
			
			// Relation changes are marshalled right away with the record's timestamp; the
			// finalDirty set here is then replaced by the value computed from the three flags
			// below.
			records = synchronizeRolesWithUsersAndGroups(mgr.getStore(), newStore, true);
			if (!records.isEmpty()) {
				mgr.saver.marshalRoles(lastModified);
				mgr.finalDirty = true;
				allRecords.addAll(records);
			}

			// The merged store becomes the manager's original state before the current role is
			// checked and the history is registered.
			mgr.resetOriginalState();
			
			mgr.cum.assureCurrentRole(); // ensure that current role still exists
			
			// All history records of this change item are registered under the author and time of
			// the change record.
			pers.registerChangesForHistory(allRecords, userId, lastModified);
			
			// Only the parts whose flags are set are written again, stamped with the change
			// record's time.
			if (rolesChanged)
				mgr.saver.marshalRoles(lastModified);
			if (usersChanged)
				mgr.saver.marshalUsers(lastModified);
			if (groupsChanged)
				mgr.saver.marshalAccessGroups(lastModified);
			
			// final dirty flag only set if there actually was something remarkable
			mgr.finalDirty =  rolesChanged || usersChanged || groupsChanged;
			
			// If the current user is a guest while the user in origUserId exists in the merged
			// store, the adapted id is cleared and that user is made current again.
			if (mgr.cum.isGuest() && mgr.getUser(mgr.origUserId)!=null) {
				mgr.cum.adaptedUserId = "";
				mgr.cum.initCurrentUser(mgr.origUserId); // proceed with user who called cum before
			}
			
			mgr.refreshTrigger.changed();
			
			return true;
			
		} 
		else
			if (item instanceof IAdminChangeItem && ((IAdminChangeItem) item).isViewCreationItem())
				foreignAdminRecords.add(new ForeignAdminRecord((IAdminChangeItem)item, userId));
		
		return false;
	}

	/**
	 * Runs the same four passes as applyChangeItem, changing target to match reference, and
	 * returns all records in pass order. It neither resets the shared change flags nor marshals
	 * anything. With changeInMgr set, users dropped from target also lose their personal views
	 * through the manager.
	 */
	public List<AdminDataRecord> synchronizeStores(final AccessControlDataStore target, final AccessControlDataStore reference, 
			final boolean document, final boolean changeInMgr) {
		
		List<AdminDataRecord> records;
		
		records = synchronizeRoles(target, reference, document);
		records.addAll(synchronizeUsers(target, reference, document, changeInMgr));
		records.addAll(synchronizeGroups(target, reference, document));				
		records.addAll(synchronizeRolesWithUsersAndGroups(target, reference, document));
		
		return records;
	}
	
	/**
	 * Rebuilds target's role list in the order of reference. Roles are paired with equals. A
	 * paired role is reused and takes id and name from reference when equalsFields reports a
	 * difference; an unpaired reference role is created; a target role without a partner is left
	 * out of the new list. With document set, each removal, creation and rename yields a record,
	 * plus one roleSequence record when a paired role sits at a different position.
	 */
	private List<AdminDataRecord> synchronizeRoles(final AccessControlDataStore target, final AccessControlDataStore reference,
			final boolean document) {
		List<AdminDataRecord> records = new ArrayList<AdminDataRecord>();
		
		final List<Role> newSequence = new ArrayList<Role>();
		final List<Role> oldSequence = target.getRoles();
		
		// After this loop toBeRemoved holds the target roles that equal no reference role.
		List<Role> toBeRemoved = target.getRoles();
		for (final Role nRole : reference.getRoles()) {
			for (final Role candidate : toBeRemoved) {
				if (candidate.equals(nRole)) {
					toBeRemoved.remove(candidate);
					break; // assume there is no duplication
				}
			}
		}
		
		// remove involved roles
		if (document) {
			for (final Role role : toBeRemoved) {
				records.add(AdminDataRecordKey.roleRemoved.createRecord(role.name));
				oldSequence.remove(role);
			}
		}
		
		// adopt roles from reference
		int pointer = 0;
		boolean sequenceChanged = false;
		for (final Role nRole : reference.getRoles()) { // next role
			Role role = null; // current role in question (could be mutated)
			
			for (final Role candidate : oldSequence) {
				if (candidate.equals(nRole)) {
					role = candidate;
					
					// record role position changes
					if (document && !sequenceChanged && !(pointer < oldSequence.size() ? oldSequence.get(pointer).equals(role) : false))
						sequenceChanged = true;
					
					break; // assume there is no duplication
				}
			}
			
			boolean isNew = false;
			if (role == null) {
				role = new Role();
				isNew = true;
				sequenceChanged = false;
			}
			
			// adapt role
			if (isNew || !role.equalsFields(nRole)) {
				
				role.id = nRole.id;
				
				if (document) {
					AdminDataRecord record = null;
					
					// The rename record is built before role.name is overwritten, so it carries
					// both the old and the new name.
					if (isNew)
						record = AdminDataRecordKey.roleNew.createRecord(nRole.name);
					else
						record = AdminDataRecordKey.roleNameChange.createRecord(role.name, nRole.name);

					records.add(record);
				}	
				
				role.name = nRole.name;
			}
			
			newSequence.add(role);
			++pointer;
		}
		
		if (sequenceChanged)
			records.add(AdminDataRecordKey.roleSequence.createRecord());
		
		// adopt new sequence
		target.setRoles(newSequence);
		
		return records;
	}
	
	/**
	 * Same pairing scheme as synchronizeRoles, applied to users. Users missing from reference are
	 * dropped from oldSequence whether or not document is set. Every field, password included, is
	 * copied from reference when equalsFields(nUser, false) reports a difference.
	 */
	private List<AdminDataRecord> synchronizeUsers(final AccessControlDataStore target, final AccessControlDataStore reference,
			final boolean document, final boolean changeInMgr) {
		List<AdminDataRecord> records = new ArrayList<AdminDataRecord>();
		
		final List<User> newSequence = new ArrayList<User>();
		final List<User> oldSequence = target.getUsers();
		
		List<User> toBeRemoved = target.getUsers();
		for (final User nUser : reference.getUsers()) {
			for (final User candidate : toBeRemoved) {
				if (candidate.equals(nUser)) {
					toBeRemoved.remove(candidate);
					break; // assume there is no duplication
				}
			}
		}
		
		// remove involved users
		for (final User user : toBeRemoved) {
			if (document)
				records.add(AdminDataRecordKey.userRemoved.createRecord(user.netId));
			oldSequence.remove(user);
		}
		
		// adopt users from reference
		int pointer = 0;
		boolean sequenceChanged = false;
		for (final User nUser : reference.getUsers()) { // next user
			User user = null; // current user in question (could be mutated)
			
			for (final User candidate : oldSequence) {
				if (candidate.equals(nUser)) {
					user = candidate;
					
					// record user position changes
					if (document && !sequenceChanged && !(pointer < oldSequence.size() ? oldSequence.get(pointer).equals(user) : false))
						sequenceChanged = true;
					
					break; // assume there is no duplication
				}
			}
			boolean isNew = false;
			if (user == null) {
				user = new User();
				isNew = true;
			}
			
			// adapt user
			if (isNew || !user.equalsFields(nUser, false)) {
				
				if (document) {
					AdminDataRecord record = null;
					
					// A new user gives userNew, and a changed noPersonal flag gives
					// userDataChangeWpers carrying the new flag. Otherwise userDataChange is
					// recorded only if equalsFields(nUser, true) also reports a difference, so a
					// difference seen only by the false variant updates the fields without a
					// record.
					if (isNew)
						record = AdminDataRecordKey.userNew.createRecord(nUser.netId);
					else 
						if (user.noPersonal != nUser.noPersonal)
							record = AdminDataRecordKey.userDataChangeWpers.createRecord(nUser.netId, nUser.noPersonal);
						else
							if (!user.equalsFields(nUser, true))
								record = AdminDataRecordKey.userDataChange.createRecord(nUser.netId);
					
					if (record != null)
						records.add(record);
				}	

				user.id = nUser.id;
				user.netId = nUser.netId;
				user.name = nUser.name;
				user.firstName = nUser.firstName;
				user.businessUnit = nUser.businessUnit;
				user.adminNotice = nUser.adminNotice;
				user.activeSince = nUser.activeSince;
				user.lastLogin = nUser.lastLogin;
				user.noPersonal = nUser.noPersonal;
				user.password = nUser.password;
			}
			
			newSequence.add(user);
			++pointer;
		}
		
		if (sequenceChanged)
			records.add(AdminDataRecordKey.userSequence.createRecord());
		
		// adopt new sequence
		final List<User> deleted = target.setUsers(newSequence);
		if (changeInMgr)
			mgr.deleteAllPersonalViews(deleted);
		
		return records;
	}
	
	/**
	 * Same pairing scheme for groups, with the rules synchronized per group. Groups whose name
	 * ends in _personal take part fully but produce no removed, new or rule records, while
	 * groupsChanged is still raised for them. New rules found by synchronizeRules are queued in
	 * newRules and handled only after setGroups, once the full group list is in place.
	 */
	private List<AdminDataRecord> synchronizeGroups(final AccessControlDataStore target, final AccessControlDataStore reference,
			final boolean document) {
		List<AdminDataRecord> records = new ArrayList<AdminDataRecord>();
		
		final List<AccessGroup> newSequence = new ArrayList<AccessGroup>();
		final List<AccessGroup> oldSequence = target.getGroups();
		
		List<AccessGroup> toBeRemoved = target.getGroups();
		for (final AccessGroup nGroup : reference.getGroups()) {
			for (final AccessGroup candidate : toBeRemoved) {
				if (candidate.equals(nGroup)) {
					toBeRemoved.remove(candidate);
					break; // assume there is no duplication
				}
			}
		}
		
		// remove involved groups
		if (document) {
			for (final AccessGroup group : toBeRemoved) {
				if (!group.name.endsWith("_personal"))
					records.add(AdminDataRecordKey.groupRemoved.createRecord(group.name));
				oldSequence.remove(group);
			}
			// Whenever any group is removed, including a personal one that leaves no record, the
			// groups count as changed.
			groupsChanged = !toBeRemoved.isEmpty();
		}
		
		newRules = new MapOfLists<AccessGroup, AccessRule>();
		
		// adopt groups from reference
		int pointer = 0;
		boolean sequenceChanged = false;
		for (final AccessGroup nGroup : reference.getGroups()) { // next group
			AccessGroup group = null; // current group in question (could be mutated)
			
			for (final AccessGroup candidate : oldSequence) {
				if (candidate.equals(nGroup)) {
					group = candidate;
					
					// record group position changes
					if (document && !sequenceChanged && !(pointer < oldSequence.size() ? oldSequence.get(pointer).equals(group) : false)) {
						sequenceChanged = true;
						groupsChanged = true;
					}
					
					break; // assume there is no duplication
				}
			}
			
			boolean isNew = false;
			if (group == null) {
				group = new AccessGroup();
				sequenceChanged = false;
				isNew = true;
			}
			
			// adapt group
			if (isNew || !group.equalsFields(nGroup)) {
				
				group.id = nGroup.id;
				
				if (document) {
					if (isNew) {
						if (!nGroup.name.endsWith("_personal"))
							records.add(AdminDataRecordKey.groupNew.createRecord(nGroup.name));
					}
					else
						records.add(AdminDataRecordKey.groupNameChange.createRecord(group.name, nGroup.name));
					
					groupsChanged = true;
				}	
				
				group.name = nGroup.name;
			}
		
			// Rules are synchronized for every group, new or not, so a new group receives copies
			// of all reference rules through newRules.
			records.addAll(synchronizeRules(group, nGroup, document));
			
			newSequence.add(group);
			++pointer;
		}
		
		if (document) {
			if (sequenceChanged)
				records.add(AdminDataRecordKey.groupSequence.createRecord());
		}
		
		// adopt new sequence
		target.setGroups(newSequence);

		// take care of new rule entries collected while synchronizing rules
		for (final AccessGroup group : newRules.keySet()) {
			for (final AccessRule rule : newRules.getElements(group)) {
				if (rule.getUnit()==null)
					mgr.assignProtectedUnit(rule, false);
				if (document && !group.name.endsWith("_personal"))
					records.add(AdminDataRecordKey.ruleNew.createRecord(rule, group.name));
			}
		}
		newRules.clear();
		
		return records;
	}
	
	/**
	 * Pairs target rules with reference rules by type and key rather than by equals. A paired rule
	 * keeps its identity and only takes over the privilege. An unpaired reference rule is copied,
	 * attached to target and queued in newRules. Target rules left unpaired are marked deleted
	 * when document is set. Must run inside synchronizeGroups, which creates and drains newRules.
	 */
	private List<AdminDataRecord> synchronizeRules(
			final AccessGroup target, final AccessGroup reference, final boolean document) {
		List<AdminDataRecord> records = new ArrayList<AdminDataRecord>();
		
		final List<AccessRule> newSequence = new ArrayList<AccessRule>();
		final List<AccessRule> toBeRemoved = new ArrayList<AccessRule>(target.rules);
		
		for (final AccessRule refRule : reference.rules) {
			
			refRule.group = reference;
			
			// look up existing rule
			AccessRule rule = null;
			for (final Iterator<AccessRule> it = toBeRemoved.iterator(); it.hasNext(); ) {
				final AccessRule candidate = it.next();
				if (candidate.type == refRule.type && candidate.key == refRule.key) {				
					rule = candidate;
					it.remove(); // remove candidate since being associated now
					break; // assume there is no duplication
				}
			}

			if (rule != null) {
				// there is such a rule; check privilege
				if (rule.getPrivilege() != refRule.getPrivilege()) {
					rule.setPrivilege(refRule.getPrivilege());
					if (document) {
						if (!reference.name.endsWith("_personal"))
							records.add(AdminDataRecordKey.rulePrivilegeSet.createRecord(rule, null));
						groupsChanged = true;
					}
				}
			} else {
				// The copy is attached to target instead of the reference group it came from.
				rule = refRule.getCopy();
				rule.group = target;
				
				// defers operations until the full set of new entries is known
				newRules.addElement(target, rule);
				groupsChanged = true;
			}
			
			newSequence.add(rule);
		}
		
		if (document) {
			if (!toBeRemoved.isEmpty()) {
				for (final AccessRule rule : toBeRemoved) {

					// Each unpaired rule is flagged deleted and is also absent from newSequence.
					// No record is written for personal groups, or when the rule's unit is already
					// deleted.
					rule.setDeleted(true);
					if (!target.name.endsWith("_personal") 
							&& !rule.getUnit().isDeleted())
						records.add(AdminDataRecordKey.ruleRemoved.createRecord(rule, target.name));
				}
				groupsChanged = true;
			}
		}
		
		// The rule list is replaced only when its elements or their order differ, compared element
		// by element with equals. For example, target [r1, r2] whose paired rules come in the
		// order [r2, r1] triggers setAll and raises groupsChanged even without document.
		boolean changed = !Arrays.equals(target.rules.toArray(), newSequence.toArray());
		if (changed) {
			groupsChanged |= changed; 
			target.rules.setAll(newSequence);
		}
		
		return records;
	}
	
	/**
	 * Change flags for roles and users, reset in applyChangeItem before its passes and raised by
	 * the synchronize methods to decide what gets marshalled.
	 */
	private boolean rolesChanged;
	private boolean usersChanged;
	
	/**
	 * For each target role, looks up its counterpart in reference by id, which synchronizeRoles
	 * has already copied from reference. Users and groups related in reference but not in target
	 * are related, using target.getUser and target.getGroup with the reference ids, so the users
	 * and groups passes must run first. Relations missing in reference are removed, and the lists
	 * are then reordered to the reference order.
	 */
	private List<AdminDataRecord> synchronizeRolesWithUsersAndGroups(final AccessControlDataStore target,
			final AccessControlDataStore reference, final boolean document) {
		List<AdminDataRecord> records = new ArrayList<AdminDataRecord>();
		
		for (final Role role : target.getRoles()) {	
			final Role nRole = reference.getRole(role.id);
			
			// Starts as all current users of the role; matched ones are taken out, so whatever
			// remains is no longer related in reference.
			List<User> removedUsers = new ArrayList<User>(role.users);
			
			for (final User nUser : nRole.users) {
				
				// find associated user (if still existing)
				User checkUser = null;
				for (final User candidate : removedUsers) {
					if (candidate.equals(nUser)) {
						checkUser = candidate;
						break; // assume no duplication
					}
				}
				// update or create!
				if (checkUser!=null)
					removedUsers.remove(checkUser); // now no longer found in remaining users
				else {
					// user is not yet connected with role (NOTE: user is already in user store)
					final User user = target.getUser(nUser.id);
					target.relateUserAndRole(role, user);
					if (document) {
						records.add(AdminDataRecordKey.assignedUserRole.createRecord(user.netId, role.name));
						usersChanged = true;
						rolesChanged = true;
					}
				}
			}
			
			// delete remaining relations to removed users
			if (!removedUsers.isEmpty()) {
				for (final User user : removedUsers) {
					target.unrelateUserAndRole(role, user);
					if (document) {
						records.add(AdminDataRecordKey.removedUserRole.createRecord(user.netId, role.name));
						usersChanged = true;
						rolesChanged = true;
					}
				}
			}
			
			// Example: role users [u1, u2] and reference [u2, u1] need no relate or unrelate, but
			// the order differs. The list is rebuilt as [u2, u1], and rolesChanged is raised even
			// when document is false.
			boolean changed = !Arrays.equals(nRole.users.toArray(), role.users.toArray());
			if (changed) {
				rolesChanged = true;
				final List<User> newSequence = new ArrayList<User>();
				
				// reorder users to match the reference sequence
				for (final User nUser : nRole.users) {
					for (final User user : role.users) {
						if (user.equals(nUser)) {
							newSequence.add(user);
							break; // assume no duplication
						}
					}
				}
				
				role.users.clear();
				role.users.addAll(newSequence);
			}
			
			// now with groups
			
			final List<AccessGroup> removedGroups = new ArrayList<AccessGroup>();
			removedGroups.addAll(role.groups);
			
			for (final AccessGroup nGroup : nRole.groups) {
				
				// find associated group (if still existing)
				AccessGroup checkGroup = null;
				for (final AccessGroup candidate : removedGroups) {
					if (candidate.equals(nGroup)) {
						checkGroup = candidate;
						break; // assume no duplication
					}
				}
				// update or create!
				if (checkGroup!=null)
					removedGroups.remove(checkGroup); // now no longer found in remaining groups
				else {
					// group is not yet connected with role
					final AccessGroup group = target.getGroup(nGroup.id);
					target.relateRoleAndGroup(role, group);
					if (document) {
						records.add(AdminDataRecordKey.assignedGroupRole.createRecord(group.name, role.name));
						groupsChanged = true;
						rolesChanged = true;
					}
				}
			}
			
			// delete remaining relations to removed groups
			if (!removedGroups.isEmpty()) {
				for (final AccessGroup group : removedGroups) {
					target.unrelateRoleAndGroup(role, group);
					if (document) {
						records.add(AdminDataRecordKey.removedGroupRole.createRecord(group.name, role.name));
						groupsChanged = true;
						rolesChanged = true;
					}
				}
			}
			
			changed = !Arrays.equals(nRole.groups.toArray(), role.groups.toArray());
			if (changed) {
				rolesChanged = true;
				final List<AccessGroup> newSequence = new ArrayList<AccessGroup>();
				
				// reorder groups to match the reference sequence
				for (final AccessGroup nGroup : nRole.groups) {
					for (final AccessGroup group : role.groups) {
						if (group.equals(nGroup)) {
							newSequence.add(group);
							break; // assume no duplication
						}
					}
				}
				
				role.groups.clear();
				role.groups.addAll(newSequence);
			}
		}
		
		return records;
	}

	/**
	 * For each view-creation item collected by applyChangeItem, creates a personal view rule for
	 * the user who wrote that item, but only if the manager knows the view and its protector marks
	 * it personal.
	 */
	@Override
	public void finalizeChangeRecordReading() {
		
		for (final ForeignAdminRecord record : foreignAdminRecords) {
			final IViewDescription desc = mgr.getView(record.item.getViewId());
			if (desc!=null && ((IViewProtector)desc.getProtector()).personal().get())
				mgr.createPersonalViewRule(desc, record.userId);
		}
	}
	
	/**
	 * Filled by applyChangeItem. ForeignAdminRecord does not override equals, so the set keeps
	 * every record even when two have equal contents.
	 */
	private Set<ForeignAdminRecord> foreignAdminRecords = new HashSet<ForeignAdminRecord>();
	
	/**
	 * Pairs a view-creation change item with the user id of the change record it came from.
	 */
	private static class ForeignAdminRecord {
		
		IAdminChangeItem item;
		String userId;
		
		ForeignAdminRecord(final IAdminChangeItem item, final String userId) {
			this.item = item;
			this.userId = userId;
		}
	}
	
	/**
	 * Type number this loader reports for its admin history records; loadHistoryRecord decodes
	 * them with AdminDataRecord.load.
	 */
	@Override
	public int getAdminHistoryRecordType() {
		return 1;
	}
	
	@Override
	public IAdminHistoryDataRecord loadHistoryRecord(final DataInputStream in) throws IOException {
		return AdminDataRecord.load(in);
	} 
	
	private static final boolean DEBUG_PERSONAL = false;
}
