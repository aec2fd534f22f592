/*
 * Checked exception carrying a translatable message. The restart flag is true only when no cause
 * is given, and getMessage returns the message's current text.
 */
package de.evbenia.core.license;

import de.evbenia.core.logging.II18nMsg;

public class RestartException extends Exception {

  private II18nMsg msg;

  public final boolean restart;

  public RestartException(II18nMsg msg) {
    this.msg = msg;
    this.restart = true;
  }

  public RestartException(II18nMsg msg, Throwable cause) {
    super(cause);
    this.msg = msg;
    this.restart = false;
  }

  public II18nMsg getI18nMessage() {
    return msg;
  }

  @Override
  public String getMessage() {
    // msg must not be null here, because its text is read directly.
    return msg.getText();
  }

  @Override
  public String toString() {
    String s = getClass().getSimpleName();
    // Throwable's default getLocalizedMessage returns getMessage, so the translated text is shown.
    String message = getLocalizedMessage();
    return (message != null) ? (s + ": " + message) : s;
  }

}
