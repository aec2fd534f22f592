package de.evbenia.workbench;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Central working repository for all language dependent messages that are not really a part of a GUI. As triggerd by
 * the lazy I18N strategy of the {@link LanguageHandler} these messages will be found by the I18N parser at startup.
 */
public enum I18NKeys implements II18nMsg {
	// be sure to follow the style from other the start-up-manager (last part of Message).
	
	// Application
	mainWindowEmpty("Application.mainWindowEmpty"),
	mainWindowWithRepos("Application.mainWindowWithRepos"),
	userRepresentation("Application.userRepresentation"),
	readOnlySession("Application.readOnly"),

	// UserInterface
	unsavedChanges("UserInterface.unsavedChanges"),
	denyButton("UserInterface.denyButton"),
	cleanupProblem("UserInterface.cleanupProblem"),
	finalDenyButton("UserInterface.finalDeny"),

	// AboutDialog
	aboutDialogText("AboutDialog.text"),
	aboutDialogLicensedText("AboutDialog.licensedText"),
	aboutDialogNotLicensedText("AboutDialog.notLicensedText"),

	// LicenseDetailsDialog
	licenseDetailsHeading("LicenseDetailsDialog.heading"),
	licenseDetailsUnlimited("LicenseDetailsDialog.unlimited"),
	licenseDetailsYes("LicenseDetailsDialog.yes"),
	licenseDetailsNo("LicenseDetailsDialog.no"),
	licenseDetailsUseableDays("LicenseDetailsDialog.days"),
	
	// LicenseDialog
	licenseDialogNewTitle("LicenseDialog.titleNew"),
	licenseDialogExistsTitle("LicenseDialog.titleExist"),
	licenseDialogButtonContinue("LicenseDialog.continue"),
	licenseDialogEnterKeyLabel("LicenseDialog.enterKeyLabel"),
	licenseDialogEnterKeyLabel2("LicenseDialog.enterKeyLabel2"),
	licenseDialogOrderKeyFormat("LicenseDialog.orderKeyFormat"),
	licenseDialogOrderKeyError("LicenseDialog.orderKeyError"),
	licenseDialogButtonContinue2("LicenseDialog.continue2"),
	licenseDialogLicenseNoLongerValid("LicenseDialog.licenseNoLongerValid"),
	licenseDialogCouldNotRetrieve("LicenseDialog.couldNotRetrieve"),
	licenseRetrieving("LicenseDialog.licenseRetrieving"),
	licenseWriteRequestFile("LicenseDialog.writeRequestFile"),
	licenseSendLicenseRequestFile("LicenseDialog.sendLicenseRequestFile"),
	licenseInstallLicenseFile("LicenseDialog.installLicenseFile"),
	licenseDialogSuccess("LicenseDialog.success"),
	
	// CredentialsDialog
	waitingTask("CredentialsDialog.task"),
	
	// ImageManager
	imageManagerRegisterProblem("ImageManager.imageManagerRegisterProblem"),
	imageManagerLoadProblem("ImageManager.imageManagerLoadProblem"),
	imageManagerSaveProblem("ImageManager.imageManagerSaveProblem"),
	imageManagerNameExist("ImageManager.imageManagerNameExist"),

	/**
	 * The separate semicolon lets constants be added above without touching the last entry.
	 */
	;

	/**
	 * The key is the lookup name returned by getKey(). It need not match the constant name:
	 * readOnlySession uses "Application.readOnly".
	 */
	public final String name;
	private StringProperty text;

	private I18NKeys(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return name;
	}

	@Override
	public final StringProperty text() {
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}
}
