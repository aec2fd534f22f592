package de.evbenia.core.notification;

@Deprecated
public abstract class Listener
{
    public static final long DEFAULT_DELAY = 100L;

    /**
     * The style flags are bits and can be combined, e.g. DIRECT | ONETIME = 3.
     */
    public static final int NONE = 0; // no flags are effective
    public static final int DIRECT = 1; // no delay for starting the new thread
    public static final int ONETIME = 2; // sets oneTime to true
    public static final int SAME_THREAD = 4; // run in the thread of the notification

    public final Object owner;
    public EventType type;
    public boolean oneTime;
    public boolean sameThread;
    public long delay = DEFAULT_DELAY; // run delayed the notification

    /**
     * Creates a listener for the given owner and event type.
     *
     * @param owner
     * @param type
     */
    public Listener(final Object owner, final EventType type)
    {
        this.owner = owner;
        this.type = type;
    }

    // allows a different initial delay
    public Listener(final Object owner, final EventType type, final int style, final long delay)
    {
        // The delay is assigned after the style, so an explicit delay overrides the 0 that DIRECT
        // sets.
        this(owner, type, style);
        this.delay = delay;
    }

    public Listener(final Object owner, final EventType type, final int style)
    {
        this(owner, type);
        // With NONE the listener keeps a delay of DEFAULT_DELAY, is not one-time and does not run
        // on the same thread.
        if (style != NONE)
        {
            if ((style & DIRECT) > 0)
            {
                delay = 0;
            }
            oneTime = (style & ONETIME) > 0;
            sameThread = (style & SAME_THREAD) > 0;
        }
    }

    public abstract void handleEvent(Notifier.Notification e);

    /**
     * Takes Object.toString() output, keeps the text after the last dot and cuts it at "@", e.g.
     * "a.b.MyListener@1f" gives "MyListener".
     */
    public String getName()
    {
        String name = super.toString();
        int pos = name.lastIndexOf("."); //$NON-NLS-1$
        if (pos >= 0)
        {
            name = name.substring(pos + 1);
        }
        pos = name.indexOf("@"); //$NON-NLS-1$
        if (pos >= 0)
        {
            name = name.substring(0, pos);
        }
        return name;
    }

    public String getOwner()
    {
        // The owner must not be null.
        String ownerName = owner.toString();
        int pos = ownerName.lastIndexOf("."); //$NON-NLS-1$
        if (pos >= 0)
        {
            ownerName = ownerName.substring(pos + 1);
        }
        pos = ownerName.indexOf("@"); //$NON-NLS-1$
        if (pos >= 0)
        {
            ownerName = ownerName.substring(0, pos);
        }
        return ownerName;
    }

    @Override
    public String toString()
    {
        return "Listener " + getName() + "(owner:" + getOwner() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
