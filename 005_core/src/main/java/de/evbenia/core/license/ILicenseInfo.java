package de.evbenia.core.license;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.logging.I18NMessages;

import java.util.Map;
import java.util.function.Function;

/**
 * Defines all relevant information stored inside a license.
 *
 */
public interface ILicenseInfo {

  //license details values
  String UNREGISTERED = "unregistered";
  /**
   * Resolved once, when the interface is first initialised, in the language active at that moment;
   * later language switches do not change it.
   */
  String COMMUNITY = I18NMessages.getMessage(I18NKeys.communityEdition);
  String UNLIMITED = "unlimited";
  String YES = "yes";
  String NO = "no";

  //license details keys
  String MAX_REPOS_KEY = "maxRepos";
  /**
   * The string values, not the constant names, are the keys of getLicenseDetails(), and several
   * differ from their names (REPOS_SIZE_KEY is "maxSize", IMPORT_MANAGER_KEY is "dataMerger").
   * Changing a value changes which map entry is read.
   */
  String REPOS_SIZE_KEY ="maxSize";
  String UPDATEABLE_KEY = "update";
  String REMOTE_STORAGE_KEY = "webstorage";
  String IMPORT_MANAGER_KEY = "dataMerger";
  String USABLE_DAYS_KEY = "useable";
  String ACTIVATED_KEY = "activated";

  /**
   * Enhanced information of the corresponding licensed product. The result of this method call could be
   * observed for data changes.
   * @return                        Name of the licensed product.
   */
  String getProductName();

  /**
   * Name of the customer. The result of this method call could be
   * observed for data changes.
   * @return                        Name of the licensee.
   */
  String getCustomer();

  /**
   * The license ID for the corresponding license.
   * @return                        License ID.
   */
  String getSerialNumber();

  /**
   * The description field from the corresponding license. The result of this method call could be
   * observed for data changes.
   * @return                        Description of the license.
   */
  String getDescription();

  /**
   * All details of the corresponding license. The result of this method call could be
   * observed for data changes.
   * @return                                        Map containing all information from the
   *                                                license. Using {@link ILicenseInfo} constants is advised.
   */
  Map<String, String> getLicenseDetails();

  /**
   * Indication if the current license is an express version or not.
   * @return                                True for an express edition.
   */
  boolean isExpressEdition();

  /**
   * Checks if the current license (of the server) could be used at the moment.
   * @throws LicenseException               {@link LicenseErrors#OK} is the only supported value. The application should
   *                                        terminate if something else is thrown.
   */
  void checkOutdated() throws LicenseException;

  /**
   * Checks if the size of current repositories would support another server version as well.
   * @param neededSpace                     Needed amount of memory available to run another server version.
   * @throws LicenseException               {@link LicenseErrors#OK} is the only supported value. The application should
   *                                        terminate if something else is thrown.
   */
  void checkRepositorySize(int neededSpace) throws LicenseException;

  /**
   * Could be called when checking the license is needed (e.g., Cloning a repo and the size did not allow using another
   * server instance).
   * @return                            Called to decide if some more (warnings) results of {@link #checkRepositorySize(int)}
   *                                    or {@link #checkOutdated()} should be printed.
   */
  Function<LicenseException, Boolean> checkSizeWarning();

}
