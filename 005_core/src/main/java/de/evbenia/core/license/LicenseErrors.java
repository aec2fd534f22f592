package de.evbenia.core.license;

/**
 * Each constant carries its own tryAgain flag, which LicenseException copies only when it is built
 * without a cause.
 */
public enum LicenseErrors {

  OK(true),                    //no error - just told you something
  WRONG_KEY(true),             //-> user input
  ALLREADY_REGISTERED(true),
  FAILED(true),
  INVALID_DATE(true),         //local system time
  MAX_REACHED(true),

  WRONG_SIGNATURE(false),       //broken by user or error in renew
  WRONG_LOCATION(false),       //broken by user
  INVALID_KEY(true),         //user input

  READ_LOCAL(true),
  WRITE_REQUEST(true),
  WRITE_LOCAL(true),

  READ_CORPORATE(true),
  READ_REMOTE(true),
  NO_CONNECTION(false),
  NO_LICENSEMANAGER(false),
  CONTINUE_WITH_EXPRESS(false),
  CANCELED(true),

  AES_DECRYPT(false),
  OUTDATED(false),
  OUTDATED_75_SIZE(true),
  OUTDATED_90_SIZE(true),
  WRONG_VERSION(false),
  REPOSITORY_SIZE(false),
  REPOSITORY_75_SIZE(true),
  REPOSITORY_90_SIZE(true),
  NUMBER_OF_REPOSITORIES(false),

  HTTP_ENABLED(false);

  /**
   * False for errors such as WRONG_SIGNATURE, OUTDATED or REPOSITORY_SIZE, where repeating the
   * same action is not expected to help.
   */
  public final boolean tryAgain;
  LicenseErrors(boolean tryAgain) {
    this.tryAgain = tryAgain;
  }

}
