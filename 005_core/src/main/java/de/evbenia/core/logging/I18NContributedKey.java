/*
 * Message identified only by its key. Its observable text is created on first access and filled by
 * refresh, which formats the key through I18NMessages.
 */
package de.evbenia.core.logging;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * {@link II18nMsg} feature for messages that are {@link ContributedKeys}.
 *
 */
public class I18NContributedKey implements II18nMsg {

  private String code;
  private StringProperty text;

  public I18NContributedKey(String key) {
    code = key;
  }

  @Override
  public String getKey() {
    return code;
  }

  @Override
  public final StringProperty text() {
    // The property must exist before refresh runs, because refresh writes through text().
    if (text == null) {
      text = new SimpleStringProperty();
      refresh();
    }
    return text;
  }

  @Override
  public String toString() {
    return "I18NContributedKey:" + code;
  }

}
