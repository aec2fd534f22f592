/*
 * Translatable message whose text property is rewritten by refresh. As an event listener it
 * refreshes on any event, including language changes fired by I18NMessages.
 */
package de.evbenia.core.logging;

import de.evbenia.core.notification.EventResult;
import de.evbenia.core.notification.IEventListener;

import javafx.beans.property.StringProperty;

public interface II18nMsg extends IEventListener {

  public String getKey();

  public StringProperty text();

  public default String getText() {
    return text().get();
  }

  @Override
  public default void handleEvent(EventResult command) {
    refresh();
  }


  public default void refresh() {
    text().set(I18NMessages.getMessage(this));
  }

}
