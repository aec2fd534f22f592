package de.evbenia.core.logging;

import de.evbenia.core.jobs.FXRunner;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;

/**
 * A property, which is kind of a dual role. The basic feature is, that it could hold some string or holds a translated message.
 * Its typical usage is to represent objects, which do not necessarily use i18n messages but need a name. This property
 * could be used for all these entries - guaranteeing in any case the internalization.
 *
 *
 */
public class I18NKeyOrNameProperty extends SimpleStringProperty {

  private II18nMsg key;

  public I18NKeyOrNameProperty() {
    super("");
  }

  @Override
  public String get() {
    // While a key is set, the stored string is ignored and the translated text is returned
    // instead.
    return key != null ? I18NMessages.getMessage(key) : super.get();
  }

  @Override
  public void set(String newValue) {
    // This compares against get(), i.e. the translation while a key is set. Setting the currently
    // translated text therefore keeps the key. The key is cleared before the stored value is
    // updated.
    if (!java.util.Objects.equals(get(), newValue)) {
      key = null;
      FXRunner.run(() -> super.set(newValue));
    }
  }

  // A new column's name is bound by the table and by the configuration dialogs from their own
  // refresher threads at the same time. Registered one at a time, no binding gets lost.
  @Override
  public synchronized void addListener(InvalidationListener listener) {
    super.addListener(listener);
  }

  @Override
  public synchronized void removeListener(InvalidationListener listener) {
    super.removeListener(listener);
  }

  /**
   * After this method was called, {@link #get()} would return an i18n message retrieved by the
   * given {@link II18nMsg}.
   * @param key
   */
  public void setKey(II18nMsg key) {
    this.key = key;
    // The stored string does not change here, so the change event has to be fired explicitly for
    // listeners to re-read get().
    fireValueChangedEvent();
  }

}
