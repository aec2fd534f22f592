package de.evbenia.core.logging;

/**
 * Wraps several sub-messages and exceptions in one super-message.
 */
public class CompositeProblemException extends Exception {

  /**
   * Null only when the Message constructor is given null. getMessage handles that case;
   * getMessageKeyForTest requires a non-null value.
   */
  protected Message problems;

  public CompositeProblemException(Object thrower, II18nMsg key) {
    this(thrower, key, false, null);
  }

  public CompositeProblemException(Object thrower, II18nMsg key, Throwable e) {
    this(thrower, key, false, e);
  }

  public CompositeProblemException(Object thrower, II18nMsg key, boolean showMessage, Throwable e) {
    this(Message.createErrorMessage(thrower, key, showMessage, e));
  }

  public CompositeProblemException(Message problems) {
    this.problems = problems;
  }

  public Message getProblems() {
    return problems;
  }

  @Override
  public String getMessage() {
    // The leading newline puts the message tree on its own line after the "ClassName: " prefix
    // that toString adds.
    return (problems != null) ? ("\n" + problems.toString()) : "CompositeProblemException(NO_CONTENT)";
  }

  /**
   * Get the key of the message which has caused this (composite) exception. This is a cut-down version only for usage in tests!
   * @return        String of the message.
   */
  public String getMessageKeyForTest(){
    return problems.key.getKey();
  }

  @Override
  public String toString() {
    String s = getClass().getSimpleName();
    String message = getLocalizedMessage();
    return (message != null) ? (s + ": " + message) : s;
  }

}
