/*
 * Callback contract for ListenerQueue; by default a listener repeats, runs off the UI thread on
 * the firing thread, and reports a 100 ms delay.
 */
package de.evbenia.core.notification;

@FunctionalInterface
public interface IEventListener
{

    long DEFAULT_DELAY = 100L;

    void handleEvent(EventResult event);

    default long getDelay()
    {
        return DEFAULT_DELAY;
    }

    default boolean isOneTime()
    {
        return false;
    }

    default boolean isSameThread()
    {
        return true;
    }

    default boolean isUIListener()
    {
        return false;
    }

}
