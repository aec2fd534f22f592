package de.evbenia.core.logging;

/**
 * Interface marking that the specified {@link II18nMsg} shall always be shown
 * regardless of the current user's permissions.
 */
public interface IShowAlwaysMessage {

  /**
   * Logger shows a problem tree to non-admins if this message or any descendant returns true.
   */
  public boolean showAlways();

}
