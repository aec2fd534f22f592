package de.evbenia.core.logging;

/**
 * Interface marking {@link II18nMsg}, that are shown with a toggle (checkbox).
 * These messages allowed the user to define, if this message should show again or not.<br>
 * Such {@link II18nMsg} could consult a preference item for saving and getting toggle states.
 */
public interface IToggleStateMemorizer {

  /**
   * Passed to Logger as the toggle flag. rememberToggleState is called only when the toggle was
   * offered and the user chose not to see the message again.
   */
  boolean getToggleState();

  void rememberToggleState();

}
