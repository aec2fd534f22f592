package de.evbenia.startup.persistence.policies;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.NoSuccessfulInitException;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.startup.persistence.repository.IVersionProvider;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A policy object dealing with the repositories structure.
 * Handling everything associated with the "runtime", etc. sub-areas.
 */
public class RepositoryStructurePolicy implements IVersionProvider{

	/* -------------------------------------------------------------------------------------------------------
	 * All repository related constants (paths and file names)
	 * -------------------------------------------------------------------------------------------------------
	 */

	/**
	 * Repositories runtime path...
	 */
	public static final String RUNTIME_PATH = "runtime/",
	/**
	 * Repositories resource path...
	 */
	RESOURCE_PATH = "resources/",

	BACKUP_PATH = "backup/",
	LOGS_PATH = "logs/",
	MESSAGES_OF_THE_DAY_PATH = "messages_of_the_day/",
	EXTRACT_HISTORY_PATH = "history/",
	ONLINE_USERS_PATH = "online_users/",
	CHANGES_PATH = "changes/",
	INSTANCE_AREA_PATH = "instance_area/",
	IMAGES_PATH = "images/";

	/**
	 * File extension for data...
	 */
	public static final String DATAFILE_EXTENSION = "table",
	/**
	 * File extension for table view descriptions...
	 */
	TABLEDESC_EXTENSION = "view";
	/**
	 * File extension for report view descriptions...
	 */
	@Deprecated
	public static final String REPORTDESC_EXTENSION = "report";
	/**
	 * File extension for form view descriptions...
	 */
	public static final String FORMDESC_EXTENSION = "form",
	/**
	 * File extension for session tags...
	 */
	SESSION_TAG_EXTENSION = "tag",
	/**
	 * File extension for message of the day...
	 */
	MESSAGEOTD_EXTENSION = "motd",
	/**
	 * Extension for old files.
	 */
	OLD = "old",
	/**
	 * Extension for an application file...
	 */
	APP_EXTENSION = "jcmr",
	/**
	 * File extension for log...
	 */
	LOG_EXTENSION = "log",
	/**
	 * File extension for a backup file...
	 */
	BACKUP_EXT = "zip",
	/**
	 * File extension for user image file...
	 */
	IMAGE_EXTENSION = ".image",
	/**
	 * File extension for location files...
	 */
	LOCATIONS_EXT="xml",
	/**
	 * File extension for administration exports...
	 */
	ADMIN_EXPORT_EXT="xml",
	/**
	 * File extension for history archives...
	 */
	HISTORY_ARCHIVE_EXT=".history";


	/**
	 * META model file name...
	 */
	public static final String METAMODEL_FILE = "MetaModel.xml";

	/**
	 * Variables file name...
	 */
	public static final String VARIABLES_FILE = "Variables.xml";

	/**
	 * Parametric filters file name...
	 */
	public static final String PARAM_FILTERS_FILE = "ParametricFilters.xml",
	/**
	 * View filters file name...
	 */
	VIEW_FILTERS_FILE =	"ViewFilters.xml",
	/**
	 * Table description sections file name...
	 */
	TABLEDESC_SECTIONS_FILE=	"ViewSections.xml",
	/**
	 * Messages of the day file name...
	 */
	MESSAGES_OF_THE_DAY_FILE = "MessagesOfTheDay.xml";


	/**
	 * User profiles file name...
	 */
	public static final String ACC_USERS_FILE = "Users.dat",
	/**
	 * User access groups file name...
	 */
	ACC_ACCESSGROUPS_FILE = "AccessGroup.dat",
	/**
	 * User roles file name...
	 */
	ACC_ROLES_FILE = 	"Roles.dat",
	/**
	 * Timestamp key for administration archives...
	 */
	TIMESTAMP_KEY=		"timestamp";

	/**
	 * Tag file telling EVBENIA to use old metamodel...
	 */
	public static final String USE_OLD_TAG=		"use_old.tag",
	/**
	 * Tag file telling that a batch backup is running.
	 */
	BACKUP_RUNNING_TAG=		"backup_running.tag",
	/**
	 * Stores id of the repository server.
	 */
	STATE_ID_FILE = "id.dat",
	/**
	 * File for write-preventing administrative maintenance to the repository.
	 */
	ADMIN_LOCK_FILE =	"admin_maintenance.lock",
	/**
	 * File for write-preventing user administrative maintenance to the repository.
	 */
	USER_ADMIN_LOCK_FILE =	"_user_admin.lock",
	/**
	 * Log file for user administration.
	 */
	USERS_LOG_FILE=		"users.log";

	/**
	 * Prefix of backups files.
	 */
	private static final String BACKUP_PREFIX="backup_";
	/**
	 * Name suffix of user export file.
	 */
	public static final String USER_EXPORT_FILE="_users_export.xml",
	/**
	 * Name suffix of role export file.
	 */
	ROLE_EXPORT_FILE="_roles_export.xml",
	/**
	 * Name suffix of group export file.
	 */
	GROUP_EXPORT_FILE="_privileges_export.xml",
	/**
	 * Image list file...
	 */
	IMAGES_LIST="imageList.dat";

	/**
	 * Change records file prefix.
	 */
	public static final String CHANGE_RECORD_PREFIX="changes_",
	/**
	 * Change record extension.
	 */
	CHANGE_RECORD_EXT="dat",

	CHANGE_RECORD_EXTRA_TXT="txt",

	CHANGE_RECORD_EXTRA_ZIP="zip",
	/**
	 * Content key for modifiers.
	 */
	MODIFIERS_KEY="modifiers.history",
	/**
	 * Content key for creation/deletion of cases.
	 */
	CREATES_DELETES_KEY="createsDeletes.history",
	/**
	 * Content key for property changes.
	 */
	PROP_CHANGES_KEY="propChanges.history",
	/**
	 * Dito administrative changes.
	 */
	ADMIN_CHANGES_KEY="adminChanges.history";
	/**
	 * String redirecting to another host.
	 */
	public static final String REDIRECT="redirect:";

	/**
	 * Admin changes archive file name.
	 */
	public static final String ADMIN_ARCHIVE_FILE="admin_archive.txt",
	/**
	 * Change records archive file name.
	 */
	DATA_ARCHIVE_FILE="change_archive.txt",
	/**
	 * Location file listing repositories to import.
	 */
	IMPORT_SCHEMES_FILE="importScheme_locations.txt";

	/**
	 * The repository related with this policy object.
	 */
	public final Repository repository;

	/**
	 * Prefixes the per-user file names of getUserAdminLockFile and getFilterResource, so it must
	 * be set before they are called.
	 */
	public String userId = "";
	public Resource instanceArea;

	/**
	 * Constructor...
	 * @param repository the repository which is handled with this helper...
	 */
	public RepositoryStructurePolicy(Repository repository) {
		this.repository = repository;
	}

	/**
	 * Init method.
	 * @return true if a runtime location is available, false otherwise
	 */
	public boolean init(){
		// Succeeds only when the repository has a URL, because getRuntimeLocation returns null
		// otherwise.
		if(this.getRuntimeLocation()!=null)
			return true;
		else
			return false;
	}

	private String getOldRuntimePath(){
		// Older layout: the adapted name, lowercased, with ".runtime/" appended, e.g.
		// "sales.runtime/".
		return getFileName().toLowerCase() + "." + RUNTIME_PATH;
	}

	private String getRuntimePath(){
		// Current layout: "runtime/<adapted name>/", e.g. "runtime/sales/".
		return RUNTIME_PATH+getFileName()+"/";
	}

	public String getFileName(){
		return FileUtil.adaptName(repository.getFileName());
	}

	public String getFullPath(){
		// Uses the repository file name as given, not the adapted one used by the path helpers.
		return repository.getRootDir().createResource(repository.getFileName()+"."+APP_EXTENSION).getFullPath();
	}

	/**
	 * Change record file name depending on a given index..
	 * @param index used for the file name
	 * @return the change record file name
	 */
	public String getChangeRecordName(String index){
		// For index "42" this gives "changes_42.dat".
		return CHANGE_RECORD_PREFIX+index+"."+CHANGE_RECORD_EXT;
	}

	/**
	 * Extra change record file name depending on a given index..
	 * @param index used for the file name
	 * @return the extra change record file name
	 */
	public String getExtraChangeRecordName(String index){
		// Same prefix as the main record and only the extension differs, so index "42" gives
		// "changes_42.zip".
		return CHANGE_RECORD_PREFIX+index+"."+CHANGE_RECORD_EXTRA_ZIP;
	}

	private String getResourcePath(){
		return RESOURCE_PATH+getFileName()+"/";
	}

	/**
	 * @return the display name of the repository
	 */
	public String getName(){
		return repository.getDisplayName();
	}

	/**
	 * Prefers the requested naming variant and falls back to the other one if only that exists. If
	 * neither exists, the preferred one is returned, so a file created from it gets the requested
	 * name.
	 */
	public Resource getAppJcmrResource(boolean adapted) throws IOException{
		Resource adaptedFile = null, plainFile = null;
		String name = FileUtil.getFileName(repository.getFileName()) + "." + APP_EXTENSION;
		adaptedFile = repository.getRootDir().createResource(FileUtil.adaptName(name));
		boolean adaptedExists = adaptedFile.exists();

		plainFile = repository.getRootDir().createResource(name);
		boolean plainExists = plainFile.exists();
		if(adapted){
			if(adaptedExists)
				return adaptedFile;

			if(plainExists)
				return plainFile;

			return adaptedFile;
		}

		if(plainExists)
			return plainFile;

		if(adaptedExists)
			return adaptedFile;

		return plainFile;

	}


	/**
	 * @return null if no repository url is provided, not null otherwise.
	 */
	public Resource getOldRuntimeLocation(){
		if(repository.hasUrl())
			return repository.getRootDir().createResource(getOldRuntimePath());
		return null;
	}

	/**
	 * @return null if no repository url is provided, not null otherwise.
	 */
	public Resource getRuntimeLocation(){
		if(repository.hasUrl())
			return repository.getRootDir().createResource(getRuntimePath());
		return null;
	}


	/**
	 * @return online users location as a resource.
	 */
	public Resource getOnlineUsersLocation(){
		// Unlike getRuntimeLocation, this and the other runtime subfolder getters do not check
		// hasUrl and always return a resource.
		return repository.getRootDir().createResource(getRuntimePath()+ONLINE_USERS_PATH);
	}


	/** @return changes location as a resource. */
	public Resource getChangesLocation(){
		return repository.getRootDir().createResource(getRuntimePath()+CHANGES_PATH);
	}


	/** @return instance area location for this repository as a resource. */
	public Resource getInstanceAreaLocation() {
		return repository.getRootDir().createResource(getRuntimePath()+INSTANCE_AREA_PATH);
	}


	/**
	 * @return null if no repository url is provided, not null otherwise.
	 */
	public Resource getLogsLocation(){
		if(repository.hasUrl())
			return repository.getRootDir().createResource(getRuntimePath()+LOGS_PATH);
		return null;
	}

	/**
	 * @return backup area as a resource.
	 */
	public Resource getBackupLocation(){
		return repository.getRootDir().createResource(getRuntimePath()+BACKUP_PATH);
	}


	/**
	 * @return the messages of the day directory location of the repository.
	 */
	public Resource getMessagesOfTheDayLocation(){
		return repository.getRootDir().createResource(getResourcePath()+MESSAGES_OF_THE_DAY_PATH);
	}


	/**
	 * @return the history directory of extracted cases.
	 */
	public Resource getHistoryLocation(){
		return repository.getRootDir().createResource(getResourcePath()+EXTRACT_HISTORY_PATH);
	}

	/**
	 * @return the image location.
	 */
	public Resource getImageLocation(){
		return repository.getRootDir().createResource(getResourcePath()+IMAGES_PATH);
	}

	/**
	 * @return the file denoting that old format is used.
	 */
	public Resource getUseOldTagResource(){
		return repository.getRootDir().createResource(getRuntimePath()+USE_OLD_TAG);
	}

	/**
	 * @return backup running tag file location.
	 */
	public Resource getBackupRunningTagResource(){
		// Lives inside the backup folder: "runtime/<name>/backup/backup_running.tag".
		return getBackupLocation().createResource(BACKUP_RUNNING_TAG);
	}

	/**
	 * @return the file carrying id of the repository server.
	 */
	public Resource getStateIdResource(){
		// Stored with the change records: "runtime/<name>/changes/id.dat".
		return getChangesLocation().createResource(STATE_ID_FILE);
	}

	/**
	 * @param index used for the file name
	 * @return the resource of the change record to be created or loaded.
	 */
	public Resource getChangeRecordResource(String index){
		return getChangesLocation().createResource(getChangeRecordName(index));
	}

	/**
	 * Get resource for extra change record.
	 * @param index used for the file name
	 * @return the extra change record resource
	 */
	public Resource getExtraChangeRecordResource(String index){
		return getChangesLocation().createResource(getExtraChangeRecordName(index));
	}


	/**
	 * @return	the session tag resource for the given name.
	 */
	public Resource getSessionTagResource(String name){
		return getOnlineUsersLocation().createResource(name+"."+SESSION_TAG_EXTENSION);
	}

	/**
	 * @return the log file of the user administration, null if no repository url is provided.
	 */
	public Resource getUserslogFile(){
		Resource dir = getLogsLocation();
		if(dir!=null)
			return dir.createResource(USERS_LOG_FILE);
		return null;
	}

	/**
	 * @return the admin lock indicator file.
	 */
	public Resource getAdminLockFile(){
		return getOnlineUsersLocation().createResource(ADMIN_LOCK_FILE);
	}

	/**
	 * @return the user admin lock indicator file of the current user id.
	 */
	public Resource getUserAdminLockFile(){
		// For userId "u1" this gives "u1_user_admin.lock" in the online users folder.
		return getOnlineUsersLocation().createResource(userId+USER_ADMIN_LOCK_FILE);
	}

	/**
	 * @return the filter resource for the current user id.
	 */
	public Resource getFilterResource(){
		// For userId "u1" this gives "u1_ViewFilters.xml" in the repository instance area.
		return getInstanceAreaLocation().createResource(userId+"_"+VIEW_FILTERS_FILE);
	}

	public Resource getBackupResource(boolean regular){
		// Regular backups are stamped only with year, month and day, so each day has one name,
		// "backup_yyMMdd.zip". Other backups add hour and minute, "backup_yyMMdd_HHmm.zip", so
		// several per day get distinct names.
		String format = "%1$ty%1$tm%1$td", path;

		if(!regular){
			format += "_%1$tH%1$tM";
		}
		path = BACKUP_PREFIX+
		String.format(format,
				Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"))) +
				"."+BACKUP_EXT;
		return getBackupLocation().createResource(path);
	}

	@Override
	public void checkVersion(int version) throws NoSuccessfulInitException {
		// Rejects data from a newer version than this program; equal or older versions pass.
		if(version > Logger.VERSION)
			throw new NoSuccessfulInitException(new I18NMessage(I18NKeys.wrongVersion, version), true);

	}

	@Override
	public int getVersion() {
		return Logger.VERSION;
	}
}
