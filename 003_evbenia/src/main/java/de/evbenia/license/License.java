package de.evbenia.license;

import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.license.LicenseErrors;
import de.evbenia.core.license.LicenseException;
import de.evbenia.core.utils.Base64Coder;
import de.evbenia.core.utils.DateUtil;
import de.evbenia.license.service.SecurityUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * License information as given by a Evbenia license file.
 * 
 * Some content is held twice: as strings (the form used by
 * older license versions and for saving) and as typed values.
 */
public class License implements ILicenseInfo { 

	/** Defining the customer that has obtained this license. */
	public String customerName = "";
	/** Defining the product this license is intended for. */
	public String productid = "";	
	/** Defining the product this license is intended for. */
	public String productName = "";
	/** The activation time as string (milliseconds or yyyy-MM-dd). */
	public String activatedString = "";
	/** Defining the product this license is intended for. */
	public String productDescription = "";
	/** Defining where the customer intends to use Evbenia. */
	public String location;

	// all variables needed for older licenses
	private String repositorySize;
	private String numberOfRepositories;
	
	private String isUpdateable;
	private String hasCustomImage;
	private String remoteStorageAccess;
	private String importable;
	
	private String usableDays;
	
	/** the maximum size of Evbenia's data repository */
	public int repositoryMaxSize = 50;
	/** the number of managed repositories */
	public int repositoriesCount;
	/** the number of usable days since activation */
	public int usableDaysCount;
	/** the activation time in milliseconds */
	public long activated;
	/** set to true if an update license has been purchased */
	public boolean updateable = true;	
	/** All modules depending on a web connection need this one.*/
	public boolean remoteStorageEnabled = true;
	/** Only enabled if Evbenia's importManager is activated. */
	public boolean importManagerEnabled = false;
	/** Enables customization of directories, ... .*/
	public boolean customizeAllowed = false;
	/** How many times this license can be installed (for cluster nodes). */
	public String installableCount;
	/** Signature of this instance to guarantee integrity. */
	public String signature;
	/** Evbenia-wide: the order key of the validated Evbenia license. */
	public String orderKey;
	/** Evbenia-Workbench: another order key that has been used. */
	public String orderKey1;
	/** the hardware key of the machine this license can be used for */
	public String hardwareKey;
	/** Index of the error in {@link LicenseErrors}, 0 if none. */
	public int status; 
	/** The file locations of this license on this server (startup). */
	public String file;
	/** Used when having remembered another license file. */
	public int remember = 0;
	/** Callback for repository size warnings. */
	Function<LicenseException, Boolean> checkSizeWarning;
	
	/**
	 * Retrieves the serial number of this license.
	 * 
	 * @return  order key or an empty string (if null)
	 */
	@Override
	public String getSerialNumber() {
		return orderKey != null ? orderKey : "";
	}
	
	/**
	 * 
	 * Creates a signature for the current license values.
	 * Format: SHA-512 of the values separated by /, the location base64 encoded
	 * 
	 * @return      signature
	 */
	public String getSignature() {
		StringBuilder sb = new StringBuilder();
		sb.append(customerName).append("/");
		sb.append(productid.trim()).append("/");
		sb.append(productName).append("/");
		sb.append(productDescription).append("/");
		sb.append(activated).append("/");
		sb.append(repositoryMaxSize).append("/");
		sb.append(repositoriesCount).append("/");
		sb.append(status).append("/");
		sb.append(updateable ? 1 : 0).append("/");
		sb.append(customizeAllowed ? 1 : 0).append("/");
		sb.append(remoteStorageEnabled ? 1 : 0).append("/");
		sb.append(importManagerEnabled ? 1 : 0).append("/");
		sb.append(usableDaysCount).append("/");
		if (this.location != null) {
			sb.append(Base64Coder.encodeString(this.location)).append("/");
		}
		return SecurityUtils.SHA512(sb.toString());
	}
		
	/**
	 * 
	 * Creates a signature that is used for older versions of
	 * licenses. 
	 * 
	 * @return      old signature
	 */
	public String getOldSignature() {
		StringBuilder sb = new StringBuilder();
		sb.append(customerName).append("/");
		sb.append(productid.trim()).append("/");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String activatedString = dateFormat.format(new Date(activated));
		sb.append(activatedString).append("/");
		sb.append(productName).append("/");
		sb.append(productDescription).append("/");
		sb.append(repositoryMaxSize).append("/");
		sb.append(repositoriesCount).append("/");
		sb.append(status).append("/");
		sb.append(updateable ? 1 : 0).append("/");
		sb.append(customizeAllowed ? 1 : 0).append("/");
		sb.append(remoteStorageEnabled ? 1 : 0).append("/");
		sb.append(importManagerEnabled ? 1 : 0).append("/");
		sb.append(usableDaysCount).append("/");
		if (this.location != null) {
			sb.append(Base64Coder.encodeString(this.location)).append("/");
		}
		String sha512 = SecurityUtils.SHA512(sb.toString());
		return sha512;
	}
	
	/**
	 * 
	 * After loading license is given as strings. (Older license versions)
	 * number of usable days and repositories.
	 * If values are not in simple scale (usableDays, repositoriesCount) then
	 * unlimited is supposed to be used instead.
	 */
	public void adaptStringsAfterLoad() {
		try {
			this.repositoryMaxSize = Integer.parseInt(this.repositorySize);
		} catch (NumberFormatException nfe) {
			if ("unlimited".equals(this.repositorySize)) {
				this.repositoryMaxSize = 0;
			}
		}
		
		try {
			this.repositoriesCount = Integer.parseInt(this.numberOfRepositories);
		} catch (NumberFormatException e) {
			// ignore
		}
		
		try {
			this.usableDaysCount = Integer.parseInt(this.usableDays);
		} catch (NumberFormatException nfe) {
			if ("unlimited".equals(this.usableDays)) {
				this.usableDaysCount = 0;
			} else { 
				this.usableDaysCount = 30; // current default setting.
			}
		}
		
		try {
			this.activated = Long.parseLong(this.activatedString);
		} catch (Exception e) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				this.activated = dateFormat.parse(this.activatedString).getTime();
			} catch (ParseException e1) {
			}
		}
		if (this.orderKey1 != null) {
			this.orderKey = this.orderKey1;
		}
		this.orderKey1 = null;
		
		this.updateable = "1".equals(this.isUpdateable);
		this.remoteStorageEnabled = "1".equals(this.remoteStorageAccess);
		this.importManagerEnabled = "1".equals(this.importable);
		this.customizeAllowed = "1".equals(this.hasCustomImage);
	}
	
	/**
	 * 
	 * Setting strings for the case of saving this
	 * license on Evbenia server.
	 */
	public void adaptStringsForSave() {
		this.repositorySize = (this.repositoryMaxSize > 0) ? 
				this.repositoryMaxSize+"" : "unlimited";
		this.numberOfRepositories = (this.repositoriesCount > 0) ?
				this.repositoriesCount+"" : "unlimited";
		this.usableDays = (this.usableDaysCount > 0) ?
				this.usableDaysCount+"" : "unlimited";
		
		this.isUpdateable = this.updateable ? "1" : "0";
		this.remoteStorageAccess = this.remoteStorageEnabled ? "1" : "0";
		this.importable = this.importManagerEnabled ? "1" : "0";
		this.hasCustomImage = this.customizeAllowed ? "1" : "0";
		this.activatedString = this.activated+"";
	}
	
	/**
	 * Checks if the currently used size of the repository is over the
	 * current limit.
	 * 
	 * Further it is checked if a warning for passing 75% or 90% of the
	 * reached limit is displayed or not.
	 * 
	 * @param   size of the currently used repository
	 * @throws  LicenseException if 100%, 90% or 75% of available repository is used
	 */
	@Override
	public void checkRepositorySize(final int size) throws LicenseException {
		
		if (this.repositoryMaxSize > 0 && this.repositoryMaxSize * 1024 < size) {
			throw new LicenseException(LicenseErrors.REPOSITORY_SIZE);
		}	
		if (this.repositoryMaxSize > 0 && this.repositoryMaxSize * 1024 * 0.9 < size) {
			throw new LicenseException(LicenseErrors.REPOSITORY_90_SIZE);
		}	
		if (this.repositoryMaxSize > 0 && this.repositoryMaxSize * 1024 * 0.75 < size) {
			throw new LicenseException(LicenseErrors.REPOSITORY_75_SIZE);
		}
	}
	
	/**
	 * Checks if the usable trial period has ended.
	 * 
	 * Further it is checked if a warning for passing 75% or 90% of the
	 * reached limit is displayed or not.
	 * 
	 * @throws LicenseException if 100%, 90% or 75% of trial period is passed. 
	 */
	public void checkOutdated() throws LicenseException {
		if (this.usableDaysCount == 0) {
			return;
		}
		long usable = this.usableDaysCount * 24L * 60L * 60L * 1000L;
		if (this.activated == 0) {
			throw new LicenseException(LicenseErrors.INVALID_DATE);
		}
		long actual = (new Date()).getTime() - this.activated;
		if (actual > usable) {
			throw new LicenseException(LicenseErrors.OUTDATED);
		}
		if (actual > usable * 0.9) {
			throw new LicenseException(LicenseErrors.OUTDATED_90_SIZE);
		}
		if (actual > usable * 0.75) {
			throw new LicenseException(LicenseErrors.OUTDATED_75_SIZE);
		}
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public Function<LicenseException, Boolean> checkSizeWarning() {
		return checkSizeWarning;
	}
	
	/**
	 * Checks if the currently registered repositories are below the
	 * allowed number.
	 * 
	 * @param       number size of connected repositories
	 * @throws      LicenseException if repositoriesCount > 0 && repositoriesCount < number
	 */
	public void checkNumberOfRepositories(final int number) throws LicenseException {
		if (this.repositoriesCount > 0 && this.repositoriesCount < number) {
			throw new LicenseException(LicenseErrors.NUMBER_OF_REPOSITORIES);
		}	
	}
	
	/**
	* Checks whether the current status is within the allowed 
	 * range of values (by length of enum) and only throws a new
	 * {@link LicenseException}, if cause isn't {@link LicenseErrors#OK}. 
	 * 
	 * @throws      LicenseException on status > 0
	*/
	public void checkStatus() throws LicenseException {
		if (this.status > 0  && this.status < LicenseErrors.values().length) {
			throw new LicenseException(LicenseErrors.values()[this.status]);
		}
	}
	
	/**
	 * 
	 * A license with a location is a corporate license.
	 * 
	 * @return      true if license is of corporate type
	 */
	public boolean isCorporateLicense() {
		if (this.location != null) {
			return true;
		}	
		return false;
	}

	/**
	 * 
	 * Building a Map of all needed attributes of this license.
	 * 
	 * @return      map for html table
	 */
	public Map<String, String> getLicenseDetails() {
		Map<String, String> map = new HashMap<>();
		
		map.put("maxRepos", (this.repositoriesCount == 0) ? "unlimited" : this.repositoriesCount+"");
		map.put("maxSize", (this.repositoryMaxSize == 0) ? "unlimited" : this.repositoryMaxSize+" kB");
		map.put("update", (this.updateable) ? "yes" : "no");
		map.put("webstorage", (this.remoteStorageEnabled) ? "yes" : "no");
		map.put("dataMerger", (this.importManagerEnabled) ? "yes" : "no");
		map.put("useable", (this.usableDaysCount == 0) ? "unlimited" : this.usableDaysCount+"");
		map.put("activated", DateUtil.format(new Date(activated)));
		
		return map;
	}
	
	/**
	 * 
	 * @return      true if the product description is "unregistered"
	 */
	public boolean isExpressEdition() {
		if ("unregistered".equals(this.productDescription)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * @return      the product name
	 */
	public String getProductName() {
		return productName;
	}
	
	/**
	 * 
	 * @return      the customer name
	 */
	public String getCustomer() {
		return customerName;
	}

	/**
	 * 
	 * @return      the product description
	 */
	public String getDescription() {
		return productDescription;
	}
}
