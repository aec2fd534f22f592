package de.evbenia.core.logging;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Represents an existing {@link StringProperty} as text. This is no
 * internalization feature. Instead, this is used to wrap something
 * like a description field and save it upon changes.
 *
 */
public class I18NWrapper implements II18nMsg, Comparable<II18nMsg> {

  /**
   * getKey returns the current text itself, and I18NMessages never registers wrappers as language
   * listeners.
   */
  private final StringProperty text;

  public I18NWrapper(String text) {
    this.text = new SimpleStringProperty(text != null ? text : "");
  }

  @Override
  public String getKey() {
    return text.get();
  }

  @Override
  public int compareTo(II18nMsg o) {
    // Compares against the other message's displayed text, case-insensitively, so wrappers sort
    // alongside other message kinds.
    return text.get().compareToIgnoreCase(o.getText());
  }

  @Override
  public boolean equals(Object obj) {
    // JavaFX properties do not override equals, so two wrappers are equal only when they share one
    // property instance. Equal text alone is not enough.
    if ( obj instanceof I18NWrapper
      && text != null
      && text.equals(((I18NWrapper)obj).text)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return text != null ? text.hashCode() : 0;
  }

  @Override
  public final StringProperty text() {
    return text;
  }

}
