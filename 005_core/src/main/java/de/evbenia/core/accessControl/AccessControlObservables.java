package de.evbenia.core.accessControl;

import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.ChangeTrigger;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A central repository for shared values, binding, triggers ..
 *
 */
public class AccessControlObservables {
	
	/** user whose access is not controlled */
	public static final byte MODE_NO_ACCESS_CONTROL = 0x00;
	
	/** perform access control using the user account */
	public static final byte MODE_CURRENT_OS_USER = 0x23;
	
	/** use an additional user name and password */
	public static final byte MODE_USER_AND_PASSWORD = 0x3E;
	
	/** name for the administrator role */ 
	public static final String ADMINISTRATOR = "Administrator";
	
	/** name for the import manager role */ 
	public static final String IMPORT_MANAGER = "Import Manager";
	
	/** the name of the current role */
	public static final StringProperty currentRole = new SimpleStringProperty();
	
	/** the name of the current user */
	public static final StringProperty userName = new SimpleStringProperty();
	
	/** true if current role is admin role */
	public static final BooleanProperty isAdministrator = new SimpleBooleanProperty();
	
	/** true if current role is import manager */
	public static boolean hasImportRole;
	
	/**
	 * @return true if current role is the administrator
	 */
	public static boolean isAdminRole() {
		String role = currentRole.get();
		// Only an exact, case-sensitive match with ADMINISTRATOR counts. A null role means not
		// admin.
		if (role != null && ADMINISTRATOR.equals(role)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Use this method instead of setting currentRole directly, so that isAdministrator stays in
	 * step with the role.
	 */
	public static void setCurrentRole(String name) {
		currentRole.set(name);
		// Reading the value after set re-validates the property, so the next change fires
		// invalidation listeners again.
		currentRole.get();
		isAdministrator.set(ADMINISTRATOR.equals(name));
		isAdministrator.get();
	}
	
	/**
	 * Holds the current access control mode or an invalid access control type "-1".
	 */
	public static final IntegerProperty loginMode = new SimpleIntegerProperty(-1);
	
	
	/**
	 * Holds true if the login mode is greater than zero.
	 */
	public static final BooleanBinding isMultiUserMode = loginMode.greaterThan(0);
	
	/** to be set if the user is changed through the administration pane */
	public static final MappingBooleanBinding readyToSave = new MappingBooleanBinding(null, "readyToSave", true);
	
	/**
	 * Holds true while a session is available.
	 */
	public static final BooleanProperty hasSession = new SimpleBooleanProperty();
	
	/**
	 * A flag set by {@link #setLoginMode(byte)} and reset by {@link #isSingleUserMode()}.
	 */
	private static boolean newlySet;

	/**
	 * Sets the login mode if it is one of the defined modes, otherwise disallows saving.
	 * @param loginMode one of the defined modes
	 * @return true if the mode was accepted
	 */
	public static boolean initializeLoginMode(int loginMode) {
		// Only the three MODE constants are accepted. Any other value, such as the initial -1,
		// leaves loginMode unchanged and blocks saving.
		if (loginMode == MODE_NO_ACCESS_CONTROL || loginMode == MODE_CURRENT_OS_USER || loginMode == MODE_USER_AND_PASSWORD) {
			AccessControlObservables.loginMode.set(loginMode);
			return true;
		}
		else {
			UndoService.getDefault().disallowSave();
			return false;
		}
	}
	
	/**
	 * @return true if multiUser Mode
	 */
	public static boolean isMultiUserMode() {
		return isMultiUserMode.get();
	}
	
	/**
	 * @return  true if the single user mode has to be set either explicitly or by default
	 */
	public static boolean isSingleUserMode() {
		// Returns true once right after setLoginMode, even in multi-user mode. Every call clears
		// the flag, so a second call depends on the mode alone.
		boolean doit = !isMultiUserMode() || newlySet;
		newlySet = false;
		return doit;
	}
	
	/**
	 * Check, whether the login mode is one of the access controlled modes.
	 * @return true if valid login mode
	 */
	public static boolean isValidLoginMode(int loginMode) {
		// Unlike initializeLoginMode, MODE_NO_ACCESS_CONTROL is not counted as valid here.
		return loginMode == MODE_CURRENT_OS_USER || loginMode == MODE_USER_AND_PASSWORD;
	}
	
	/**
	 * @return the currently set mode 
	 */
	public static int getLoginMode() {
		return loginMode.get();
	}
	
	/**
	 * Set a mode indicating the access control handling for the current project. The
	 * allowed mode values are access control by the current OS user {@link AccessControlObservables#MODE_CURRENT_OS_USER},
	 * access control with the help of user account names and passwords ( {@link AccessControlObservables#MODE_USER_AND_PASSWORD} )
	 * or no access control is active (see {@link AccessControlObservables#MODE_NO_ACCESS_CONTROL}).<br>
	 * 
	 * @param mode a value holding {@link AccessControlObservables#MODE_CURRENT_OS_USER}, 
	 * {@link AccessControlObservables#MODE_USER_AND_PASSWORD} or {@link AccessControlObservables#MODE_NO_ACCESS_CONTROL}.
	 */
	public static void  setLoginMode(byte mode) {
		// The flag is set before the value, so listeners reacting to loginMode already see
		// newlySet. The mode is not validated.
		AccessControlObservables.newlySet = true;
		loginMode.set(mode);
	}
	
	/**
	 * Holds the current <code>LicenseInfo</code>.
	 */
	public static final ObjectProperty<ILicenseInfo> license = new SimpleObjectProperty<>();
	
	/**
	 * Holds true if a regular license is used.
	 */
	public static final BooleanBinding regularLicense = Bindings.createBooleanBinding(() -> {
		// With no license set, the license does not count as regular.
		ILicenseInfo lic = license.get();
		if (lic != null && !lic.isExpressEdition()) {
			return true;
		} else {
			return false;
		}
	}, new Observable[] {license});
	
	/**
	 * @return true if the current license is a regular one (no express license)
	 */
	public static boolean isRegularLicense() {
		return regularLicense.get();
	}

	/**
	 * Holds the currently valid license information text.
	 */
	public static final ObjectProperty<II18nMsg> licenseMsg = new SimpleObjectProperty<II18nMsg>();
	
	/**
	 * Gets set true if the license validation is completed with a valid result.
	 */
	public static final BooleanProperty licenseReadyToGo = new SimpleBooleanProperty();

	/**
	 *  candidate property key passed to the {@link ProtectedUnitChecker}
	 */
	public static final int CAN_BE_ADMIN = 1;	
	
	/**
	 *  candidate property key passed to the {@link ProtectedUnitChecker}
	 */
	public static final int IS_REGISTERED_USER = 2;	
	
	/**
	 *  a trigger concerning the check for multiple users
	 */
	public static final ChangeTrigger<Boolean> multipleUsersChecker = new ChangeTrigger<>();
	
	/**
	 * a trigger fired before an administration or other editing is initiated
	 */
	public static final ChangeTrigger<Boolean> aboutToEditMM = new ChangeTrigger<>();	

	/**
	 * a trigger fired after an administration or other editing is finished
	 */
	public static final ChangeTrigger<Boolean> editingMMFinished = new ChangeTrigger<>();	
	
	/**
	 * Access check function. 
	 */
	public static ProtectedUnitChecker puChecker;
	
	/**
	 * Implementations must not return null, because callers unbox the result.
	 */
	@FunctionalInterface
	public interface ProtectedUnitChecker {
		
		/**
		 * @param unit to be checked
		 * @param propertyKey 
		 * @return true if the given {@link IProtectedUnit} has access permission of the given key
		 */
		Boolean check(IProtectedUnit unit, int propertyKey);
		
	}
	
	public static boolean canBeAdmin() {
		if (isAdminRole()) {
			return true;
		}
		// The check is about the user, so no unit is passed. Without a puChecker, only the admin
		// role passes.
		if (puChecker != null && puChecker.check(null, CAN_BE_ADMIN)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isRegisteredUser() {
		if (isAdminRole()) {
			return true;
		}
		if (puChecker != null && puChecker.check(null, IS_REGISTERED_USER)) {
			return true;
		} else {
			return false;
		}
	}
	
	/** Path check function. */
	public static PathChecker pathChecker;
	
	@FunctionalInterface
	public interface PathChecker {
		
		Boolean check(Object element);
		
	}
	
	public static boolean canShow(Object path) {
		if (isAdminRole()) {
			return true;
		}
		// Without a pathChecker, only the admin role may show a path.
		if (pathChecker != null && pathChecker.check(path)) {
			return true;
		} else {
			return false;
		}
	}
	
	
}
