/*
 * Wraps a LicenseErrors value as a checked exception. The text is looked up through a contributed
 * key built from the constant's name, and the retry flag comes from that constant unless a cause
 * is wrapped.
 */
package de.evbenia.core.license;

import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;

public class LicenseException extends Exception {

  private final LicenseErrors error;
  private final boolean tryAgain;

  public LicenseException(LicenseErrors error) {
    super();
    this.error = error;
    this.tryAgain = error.tryAgain;
  }

  public LicenseException(LicenseErrors error, Exception e) {
    super(e);
    this.error = error;
    // Wrapping a cause always turns retry off, even for constants whose own flag is true.
    this.tryAgain = false;
  }

  public II18nMsg getI18nMessage() {
    // For example, MAX_REACHED gives the key LicenseErrors.MAX_REACHED.
    return new I18NContributedKey("LicenseErrors." + error.name());
  }

  @Override
  public String getMessage() {
    return "LicenseError: " + I18NMessages.getMessage(getI18nMessage());
  }

  public boolean shallTryAgain() {
    return tryAgain;
  }

  public boolean isError(LicenseErrors error) {
    return this.error.equals(error);
  }

  @Override
  public String toString() {
    return getMessage();
  }

}
