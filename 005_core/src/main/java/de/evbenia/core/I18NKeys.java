package de.evbenia.core;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Central collection of i18n keys.
 *
 */
public enum I18NKeys implements II18nMsg {

	/** for a special progress message */
	stepText("Task.step"),
	
	/** a label for a date picker */
	today("DateUtil.today"),
	
	/** a separator between a date and a time */
	separator("DateUtil.separator"),
	
	/** a pattern used by date instances */
	parsePattern("DateUtil.parsePattern"),
	
	/** error message */
	OK("LicenseErrors.OK"),
	
	/** error message */
	WRONG_KEY("LicenseErrors.WRONG_KEY"),
	
	/** error message */
	ALLREADY_REGISTERED("LicenseErrors.ALLREADY_REGISTERED"),
	
	/** error message */
	FAILED("LicenseErrors.FAILED"),
	
	/** error message */
	INVALID_DATE("LicenseErrors.INVALID_DATE"),
	
	/** error message */
	MAX_REACHED("LicenseErrors.MAX_REACHED"),
	
	/** error message */
	WRONG_SIGNATURE("LicenseErrors.WRONG_SIGNATURE"),
	
	/** error message */
	WRONG_LOCATION("LicenseErrors.WRONG_LOCATION"),
	
	/** error message */
	INVALID_KEY("LicenseErrors.INVALID_KEY"),
	
	/** error message */
	READ_LOCAL("LicenseErrors.READ_LOCAL"),
	
	/** error message */
	WRITE_REQUEST("LicenseErrors.WRITE_REQUEST"),
	
	/** error message */
	WRITE_LOCAL("LicenseErrors.WRITE_LOCAL"),

	/** error message */
	READ_CORPORATE("LicenseErrors.READ_CORPORATE"),
	
	/** error message */
	READ_REMOTE("LicenseErrors.READ_REMOTE"),
	
	/** error message */
	NO_CONNECTION("LicenseErrors.NO_CONNECTION"),
	
	/** error message */
	NO_LICENSEMANAGER("LicenseErrors.NO_LICENSEMANAGER"),
	
	/** error message */
	CONTINUE_WITH_EXPRESS("LicenseErrors.CONTINUE_WITH_EXPRESS"),
	
	/** error message */
	CANCELED("LicenseErrors.CANCELED"),

	/** error message */
	AES_DECRYPT("LicenseErrors.AES_DECRYPT"),
	
	/** error message */
	OUTDATED("LicenseErrors.OUTDATED"),
	
	/** error message */
	OUTDATED_75_SIZE("LicenseErrors.OUTDATED_75_SIZE"),
	
	/** error message */
	OUTDATED_90_SIZE("LicenseErrors.OUTDATED_90_SIZE"),
	
	/** error message */
	WRONG_VERSION("LicenseErrors.WRONG_VERSION"),
	
	/** error message */
	REPOSITORY_SIZE("LicenseErrors.REPOSITORY_SIZE"),
	
	/** error message */
	REPOSITORY_75_SIZE("LicenseErrors.REPOSITORY_75_SIZE"),
	
	/** error message */
	REPOSITORY_90_SIZE("LicenseErrors.REPOSITORY_90_SIZE"),
	
	/** error message */
	NUMBER_OF_REPOSITORIES("LicenseErrors.NUMBER_OF_REPOSITORIES"),
	
	/** error message */
	HTTP_ENABLED("LicenseErrors.HTTP_ENABLED"),

	/** a license issue concerning repositories */
	licenseRepos100("LicenseManager.licenseRepos100"),
	
	/** an issue concerning a corporate license */
	licenseReadCorporateProblem("LicenseManager.licenseReadCorporateProblem"),
	
	/** an issue concerning a corporate license */
	licenseCorporateInvalid("LicenseManager.licenseCorporateInvalid"),
	
	/** displayed in the GUI */
	licenseReadLocalProblem("LicenseManager.licenseReadLocalProblem"),
	
	/** displayed in the GUI */
	communityEdition("LicenseManager.communityEdition"),

	/** an error message */
	emergencyClose("ContributionManager.emergencyClose"),
	
	/** an error message */
	startServiceProblem("ContributionManager.startServiceProblem"),
	
	/** a job label */
	newElementJob("Jobs.create"),
	
	/** a job label */
	deleteElementJob("Jobs.delete"),

	/** a job label */
	copyElementJob("Jobs.copy"),

	/** a job label */
	reorderJob("Jobs.reorder"),
	
	/** a job label */
	relateElementJob("Jobs.relate"),
	
	/** a job label */
	unrelateElementJob("Jobs.unrelate"),
	
	/** a job occurring on several model elements at a time */
	multipleElements("Jobs.multipleElements"),

	/** a label */
	listElements("Jobs.listElements"),
	
	/** an info text */
	keepChangesQuestion("CommonConfigController.keepChanges"),
	
	/** a button label */
	keepChangesNo("CommonConfigController.keepChangesNo"),
	
	/** a button label */
	keepChangesYes("CommonConfigController.keepChangesYes");

	/** 
	 * The i18n key.
	 */
	public final String name;
	
	/** the property holding current message */
	private StringProperty text; 

	/**
	 * Constructor. 
	 * @param name   i18n key
	 */
	private I18NKeys(String name) {
		// The bundle key differs from the constant's own name; for example newElementJob maps to
		// "Jobs.create", so lookups must go through this field, not name().
		this.name = name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKey() {
		// Returns the bundle key, never the enum constant name.
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final StringProperty text() {
		// The property is created lazily on the first call, and refresh() runs once right then.
		// Because enum constants are singletons, every caller shares this one property instance.
		if (text == null) {
			// Later calls skip this block and return the same instance.
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}

}
