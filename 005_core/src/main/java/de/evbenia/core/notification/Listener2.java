package de.evbenia.core.notification;

/**
 * Maps style bits onto IEventListener. Unlike the interface default, sameThread stays false unless
 * SAME_THREAD is given.
 */
public abstract class Listener2 implements IEventListener
{
    public static final long DEFAULT_DELAY = 100L;
    public static final int NONE = 0; // no flags are effective
    public static final int DIRECT = 1; // no delay for starting the new thread
    public static final int ONETIME = 2; // sets oneTime to true
    public static final int SAME_THREAD = 4; // run in the thread of the notification
    public static final int UI_THREAD = 8; // run notification in the ui thread

    private boolean oneTime;
    private boolean sameThread;
    private boolean uiThread;
    private long delay = DEFAULT_DELAY; // run delayed the notification
    public int index = -1;

    public Listener2()
    {
    }

    // allows a different initial delay
    public Listener2(final int style, final long delay)
    {
        this(style);
        // This runs after the style is applied, so an explicit delay overrides the 0 from DIRECT.
        this.delay = delay;
    }

    public Listener2(final int style)
    {
        if (style != NONE)
        {
            if ((style & DIRECT) > 0)
            {
                delay = 0;
            }
            oneTime = (style & ONETIME) > 0;
            sameThread = (style & SAME_THREAD) > 0;
            uiThread = (style & UI_THREAD) > 0;
        }
    }

    @Override
    public long getDelay()
    {
        return delay;
    }

    @Override
    public boolean isOneTime()
    {
        return oneTime;
    }

    @Override
    public boolean isSameThread()
    {
        return sameThread;
    }

    @Override
    public boolean isUIListener()
    {
        return uiThread;
    }

}
