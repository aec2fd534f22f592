/*
 * Declares how listeners are added, removed and notified by an int hook, and whether an event type
 * has fired; a listener is removed either by hook and notifier or by itself.
 */
package de.evbenia.admin.access.persistence;

import de.evbenia.core.notification.Event;
import de.evbenia.core.notification.Listener;

public interface IEventNotifier {

  public Event addListener(Listener listener);
  
  public void addAndRunListener(Listener listener);
  
  public void removeListener(int hook, Object notifier);
  
  public void removeListener(Listener listener);

  public void notifyListeners(int hook);

  public void notifyListeners(int hook, Event event);

  public boolean wasFired(int eventType);
}
