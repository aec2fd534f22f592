package de.evbenia.admin.access.process;

import de.evbenia.admin.I18NKeys;
import de.evbenia.admin.access.entities.Credentials;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.accessControl.UserNameHelper;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.services.IAboutToCloseHandler;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.startup.NoSuccessfulInitException;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.InconsistentDataStructureException;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.startup.persistence.state.StateManager;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * 
 * Collection of methods to deal with role and user values.
 *
 */
public class CurrentUserManager implements IApplicationComponent, IAboutToCloseHandler {

	/**
	 * Property stores the current user.
	 */
	public final ObjectProperty<User> currentUser = new SimpleObjectProperty<>();
	
	/**
	 * Property stores the current role.
	 */
	public final ObjectProperty<Role> currentRole = new SimpleObjectProperty<>();
	
	/**
	 * In the case that an admin modifies another's user account this
	 * String corresponds to the other user.
	 */
	public String adaptedUserId = "";
	
	private static final String STATE_CURRENTROLE_CHAPTER_KEY = "currentRole";
	private static final String STATE_LASTUSER_CHAPTER_KEY = "lastUser";
	
	/**
	 * Singleton construction.
	 */
	static CurrentUserManager singleton;
	
	private Environment env;
	
	/**
	 * Defines login and access rights management.
	 */
	public AccessControlManager acm;
	
	private SessionManager sessionMgr;
	
	/**
	 * Repository file data persistence manager. 
	 */
	public RepositoryPersistor pers;
	
	/**
	 * Specific implementation may provide credentials.
	 */
	private ICredentialsProviderUI credentialsProvider;
	
	/**
	 * Extracts displayable roles (no import role, at least two roles) from
	 * current roles.
	 */
	public final TransactionalList<Role> displayableRoles = new TransactionalList<>();
	
	/**
	 * True when the current user corresponds to the guest.
	 */
	public final BooleanBinding guest = 
		Bindings.createBooleanBinding(
			()->{
				User user = getCurrentUser();
				// A null user counts as guest too, so the binding is true before any login has
				// happened.
				if ( user != null && !user.netId.equals("guest") ) return false;
				else return true;
			},
			currentUser
		);
	
	/**
	 * @param credentialsProvider Specific implementation for credentials.
	 * 
	 */
	public void setCredentialsProvider(ICredentialsProviderUI credentialsProvider){
		this.credentialsProvider = credentialsProvider;
	}
	
	private CurrentUserManager(){
		if ( singleton != null ){
			// Only one instance may exist per VM. getDefault() is synchronized so that concurrent
			// first calls cannot both get past the null check.
			throw new de.evbenia.core.utils.InternalError("try to create more than one CurrentUserManager instances in one VM");
		}
		singleton = this;
	}
	
	/**
	 * @return Default implementation used.
	 */
	public static synchronized CurrentUserManager getDefault(){
		if ( singleton == null ){
			singleton = new CurrentUserManager(); 	
		}
		return singleton;
	}
	
	/**
	 * @return Default implementation of provider. 
	 */
	public static IApplicationComponent provider(){
		return getDefault();
	}

	@Override
	public String getId() {
		return "CurrentUserManager";
	}

	@Override
	public double getPriorityLevel() {
		return 2;
	}

	@Override
	public void initialize(Environment env) {
		this.env = env; 
		acm = (AccessControlManager) env.getComponent("AccessControlManager");
		pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		sessionMgr = (SessionManager) env.getComponent("SessionManager");
		hookListeners();
	}

	@Override
	public void start() { }

	@Override
	public void aboutToClose() {
		if ( getCurrentUser() == null ){
			return;
		}
		
		// store current role
		List<Role> roles = new ArrayList<>();
		for ( Role role : getCurrentUser().roles ){
			if ( role != null ){
				roles.add(role);
			}
		}
		
		// The import role is never offered for selection, so it does not count. With one role or
		// fewer left there is nothing to choose, so the stored role is cleared rather than
		// written.
		roles.remove(acm.getImportRole());
		Role role = getCurrentRole();
		if ( role == null || roles.size() <= 1 ){ 
			StateManager.getDefault().clear(STATE_CURRENTROLE_CHAPTER_KEY, env.policy.getFileName());
		} else {
			StateManager.getDefault().add(STATE_CURRENTROLE_CHAPTER_KEY, env.policy.getFileName(), role.name);
		}
	}

	@Override
	public void dispose() { }
	
	/**
	 * Initializes access control structures by creating current user reference.
	 * 
	 * @throws InconsistentDataStructureException Inconsistency in data file detected.
	 * @throws NoSuccessfulInitException Processing stopped. 
	 */
	public void initCurrentUser() throws InconsistentDataStructureException, NoSuccessfulInitException {
		// Without a repository file the login mode stays 0. Any mode that AccessControlObservables
		// rejects aborts start-up as a data inconsistency.
		int mode = AccessControlObservables.MODE_NO_ACCESS_CONTROL;
		if ( pers != null && pers.hasRepositoryFile() ){
			mode = pers.getLoginMode();
		} 
		
		if ( !AccessControlObservables.initializeLoginMode(mode) ){
			throw new InconsistentDataStructureException("Data inconsistency: This repository has a wrong login mode code.");
		}
		
		adaptedUserId = env.policy.userId;
		String userId = getCurrentOSNetId();
		// A non-empty policy user id means the OS user works under another account. This needs the
		// admin role of the OS user, the super-user setting or server mode.
		if ( !"".equals(adaptedUserId) ){
			User origUser = acm.getUser(userId);
			boolean superUser = SystemConfigManager.getDefault().canIgnoreUserAdmin();
			if ( ( origUser == null || !origUser.roles.contains(acm.getAdminRole()) )
				&& !superUser
				&& !FXRunner.isServer 
				){
				throw new NoSuccessfulInitException(I18NKeys.otherUserNotAllowed, true);
			} else {
				userId = adaptedUserId;
			}
		} 
		
		Credentials credentials = null;
		// Only in mode 62 do credentials from the provider replace the id worked out above. A
		// missing provider or a missing answer stops start-up.
		if ( mode == AccessControlObservables.MODE_USER_AND_PASSWORD ){
			if ( credentialsProvider != null ){
				credentials = credentialsProvider.getCredentials();
			}
			if ( credentials == null ){
				throw new NoSuccessfulInitException(null, false);
			}
			
			userId = credentials.getId().trim();
			
			// An empty id and "guest" are not remembered as last user, so the next login dialog
			// keeps the previous real id.
			if ( !"".equals(userId) && !"guest".equals(userId) ){
				StateManager.getDefault().add(STATE_LASTUSER_CHAPTER_KEY, env.policy.getFileName(), userId);
			}
		}
		
		initCurrentUser(userId);
		
		// This runs after initCurrentUser(userId), so getCurrentUser() is set here. The users are
		// written back and acm is flagged finalDirty.
		if ( credentials != null && credentials.getNewPW() != null ){
			// a new password was selected
			getCurrentUser().password = credentials.getNewPW();
			acm.saver.marshalUsers(0L);
			acm.finalDirty = true;
		}
	}
	
	/**
	 * Initializes access control structures by creating current user reference.
	 * 
	 * @param userId User identification .
	 */
	public void initCurrentUser(String userId) {
		
		User user = acm.initCurrentUser(userId);
		setCurrentUser(user);
		
		// If acm returns a different user than requested, or the guest, the returned netId becomes
		// adaptedUserId.
		if ( !user.netId.equals(userId) || isGuest() ){
			adaptedUserId = user.netId;
		}
		// Example: OS user "x" ending up as guest gives "guest(x)". With an empty adaptedUserId it
		// is just the netId.
		env.policy.userId = user.netId + (!"".equals(adaptedUserId) ? "(" + getCurrentOSNetId() + ")" : "");
		
		String adapted = null;
		if ( !"".equals(adaptedUserId) ){
			adapted = acm.getUserRepresentation(adaptedUserId);
		} 
		AccessControlObservables.userName.set(adapted);
		
		if ( !user.roles.isEmpty() ){
			AccessControlObservables.hasImportRole = user.roles.contains(acm.getImportRole());
			Role role = null;
			
			// check state manager
			String roleStr = StateManager.getDefault().get(STATE_CURRENTROLE_CHAPTER_KEY, NodeDefinition.adaptKey(env.policy.getFileName()));
			if ( roleStr != null ){
				for ( Role curRole : user.roles ) if ( roleStr.equals(curRole.name) ){
					role = curRole;
					break;
				}
			}
			// With no stored role, or one the user no longer holds, the last role in the user's
			// list is used.
			if ( role == null ){
				role = user.roles.get(user.roles.size()-1);
			}
			// The import role is never kept as the start role when the user also holds the admin
			// role.
			if ( role == acm.getImportRole() 
				&& user.roles.contains(acm.getAdminRole()) 
			){
				role = acm.getAdminRole();
			}
			setCurrentRole(role);
		}
		
		if ( sessionMgr != null ){
			// The session is created only after currentUser and currentRole are set.
			sessionMgr.createSession();    // assumes that current user is set already
		}
	}

	private void hookListeners(){
		
		// The rebuild runs in one transaction so observers see a single change. As in
		// aboutToClose, a list with one role or fewer becomes empty.
		final InvalidationListener listener = (Observable list)->{
			displayableRoles.startTransaction();
			displayableRoles.clear();
			
			for ( Object role : ((List<?>)list) ){
				if ( role != acm.getImportRole() ){
					displayableRoles.add((Role) role);
				}
			}
			if ( displayableRoles.size() <= 1 ){
				displayableRoles.clear();
			}
			
			displayableRoles.commitTransaction();
		};
		
		// The listener moves from the old user's role list to the new one. addAndRunListener also
		// fills displayableRoles right away.
		currentUser.addListener((ObservableValue<? extends User> o, User was, User user) ->{
			if ( was != null ){
				was.roles.removeListener(listener);
			}
			if ( user != null ){
				BindUtils.addAndRunListener(user.roles, listener);
			}
		});
		
		currentRole.addListener((Observable r)->{ 
			Role role = getCurrentRole(); 
			AccessControlObservables.setCurrentRole( role != null ? role.name : "");
		});
		
		if ( pers != null ){
			// Changes made while data was loading are saved once loading finishes.
			pers.dataLoadingFinished.addListener(t->{
				if ( acm.dirty.get() ){
					pers.saveData();
				}
			});
		}
	}
	
	/**
	 * @return Current role of application (either null or one of the roles of the user).
	 */
	public Role getCurrentRole(){
		return currentRole.get();
	}
	
	/**
	 * Sets a new current role.
	 * @param role new {@link Role}.
	 */
	public void setCurrentRole(Role role){
		// Needs a current user, else this throws. An unknown or null role falls back to
		// assureCurrentRole().
		if ( role != null && getCurrentUser().roles.contains(role) ){
			currentRole.set(role);
		} else {
			assureCurrentRole();
		}
	}
	
	/**
	 * In doubt sets the current role accommodated to current user if the current role could
	 * not match available roles. Sets the role to null if the current user has no roles.
	 */
	public void assureCurrentRole(){
		User user = getCurrentUser(); // not null
		Role role = getCurrentRole();
		// A missing role, or one the user does not hold, becomes the user's last role. A user with
		// no roles gets null.
		if ( !user.roles.isEmpty() && ( role == null || !user.roles.contains(role) ) ){
			role = user.roles.get(user.roles.size()-1);
		}
		if ( role != null && user.roles.isEmpty() ){
			role = null;
		}
		currentRole.set(role);
	}
	
	/**
	 * @return Current user of application.
	 */
	public User getCurrentUser(){
		return currentUser.get();
	}
	
	/**
	 * Sets a new current user.
	 * @param user new {@link User}
	 */
	public void setCurrentUser(User user){
		currentUser.set(user);
	}
	
	/**
	 * @return Returns {@link UserNameHelper#getUserName()}.
	 */
	public String getCurrentOSNetId(){
		// Lower-cased, so the ids match the netIds used above regardless of OS spelling.
		return UserNameHelper.getUserName().toLowerCase();
	}
	
	/**
	 * @param id User name. 
	 * @return True if id corresponds to the current user or the current user has not been set yet. 
	 */
	public boolean isCurrentUserId(String id){
		User user = getCurrentUser();
		// Before any user is set, every id counts as the current user.
		if ( user == null || user.netId.equals(id) ){
			return true;
		}
		return false;
	}
	
	/**
	 * @return True if the current role is role that permits data changes.
	 */
	public boolean isAdminRole(){
		// Compared by identity with the admin role instance held by acm.
		if ( getCurrentRole() == acm.getAdminRole() ){
			return true;
		}
		return false;
	}
	
	/**
	 * @return True if the current user can view and change passwords.
	 */
	public boolean hasAdminRole(){
		return getCurrentUser().roles.contains(acm.getAdminRole()); 
	}
	
	/**
	 * @return True if the current user is the guest represented by "guest".
	 */
	public boolean isGuest(){
		return guest.get();
	}
	
	
	/**
	 * @return True if the current user has import rights.
	 */
	public boolean isImportEnabled(){
		User user = getCurrentUser();
		if ( user == null || !user.roles.contains(acm.getImportRole()) ){
			return false;
		}
		return true;
	}
	
	/**
	 * Only sets current role to Admin if the user has import rights.
	 */
	public void setAdminForImport(){
		if ( isImportEnabled() ){
			// Set directly, without the membership check of setCurrentRole, so the admin role is
			// set even if the user does not hold it.
			currentRole.set(acm.getAdminRole());
		}
	}
	
	/**
	 * Creates initial credentials with last logged in user id already set.
	 * 
	 * @return Initialized credentials.
	 */
	public Credentials getInitialCredentials(){
		Credentials credentials = new Credentials();

		String userId = StateManager.getDefault().get(STATE_LASTUSER_CHAPTER_KEY, NodeDefinition.adaptKey(env.policy.getFileName()));
		if ( userId != null ){
			credentials.setId(userId);
		}
		
		credentials.setRepositoryName( env.policy.getName());
		return credentials;
	}
	
	/**
	 * @param credentials User credentials.
	 * @return Null if the user id and password match or an internationalization key describing the mismatch.
	 */
	public II18nMsg checkCredentials(Credentials credentials) {	
		// An empty id with an empty password is accepted as guest with no user lookup.
		if ( "".equals(credentials.getId()) && credentials.getPassword().length == 0){
			// anonymous guest allowed
			return null;
		}
		
		// check right password
		User user = acm.getUser(credentials.getId());
		if ( user == null ){
			return I18NKeys.userNotFound;
		}
		
		if ( !credentials.checkPassword(user.password) ){
			return I18NKeys.passwordNotMatch;
		}
		return null;
	}
	
	/**
	 * @return Plain text representation of the user who adapted the user session.
	 */
	public String getAdaptedByRepresentation(){
		return !"".equals(adaptedUserId) ? " adapted by " + getCurrentOSNetId() : "";
	}
	
}
