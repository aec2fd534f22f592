/*
 * Records where an instance was created by walking the current stack trace past frames whose
 * derived name still starts with EventType.
 */
package de.evbenia.core.notification;

import de.evbenia.core.utils.FileUtil;

@Deprecated
public class EventType
{

    public final String createdBy;

    public EventType()
    {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String origin;
        // Index 2 skips the getStackTrace and constructor frames. If deriving a name throws, the
        // previous origin stays, and the starting text begins with a space, which ends the loop.
        int i = 2;
        origin = " EventType(unknown creator)";
        do
        {
            @SuppressWarnings("nls")
            StackTraceElement creator = stackTrace[i++];
            try
            {
                origin = FileUtil.getExtension(creator.getClassName()) + "(" + creator.getLineNumber() + ")";
            }
            catch (final Exception e)
            {
                // continue
            }
        }
        while (origin.startsWith("EventType"));
        createdBy = origin;

    }

    @Override
    public String toString()
    {
        return super.toString() + " created in " + createdBy;
    }
}
