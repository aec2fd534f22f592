/*
 * Builds trees of messages. Each factory creates a node with a key and a severity. add attaches a
 * child, raises the parent's severity to the highest one below it, and sets the parent link that
 * getLevel walks. The error factories turn an exception and its cause chain into nested child
 * nodes that carry the exception texts. toString renders the whole tree, one node per line,
 * indented by depth.
 */
package de.evbenia.core.logging;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("nls")
public class Message
{

    /**
     * add compares severities as numbers, so a higher value wins when children are attached;
     * CANCEL at 5 outranks SHOW_ERROR at 4.
     */
    public static final int INFO = 1;
    public static final int CONFIRM = 2;
    public static final int ERROR = 3;
    public static final int SHOW_ERROR = 4;
    public static final int CANCEL = 5;
    public static final int RESTART = 6;

    /**
     * Stays 0 for nodes from createCoverMessage until a child raises it; toString prints such a
     * node as unknown severity.
     */
    public int severity;
    public boolean eaten;
    public Object thrower;
    public II18nMsg key;
    public II18nMsg secondLineKey;
    public II18nMsg yesText;
    public II18nMsg noText;
    public boolean toggle;
    public boolean canCancel;
    public boolean canceled;
    /**
     * The error factories store the exception of this level here; toString prints it for ERROR,
     * SHOW_ERROR and CANCEL.
     */
    Throwable exception = null;

    /**
     * Set by add; getLevel follows it to count depth.
     */
    private Message parent;
    private final List<Message> children = new ArrayList<>();

    public boolean userDecision;
    public boolean dontShowAgain;

    private Message(II18nMsg key)
    {
        this.key = key;
    }

    /**
     * Depth is counted by recursing through parent links: a root gives 0, its child 1, a
     * grandchild 2.
     */
    public int getLevel()
    {
        if (parent != null)
            return parent.getLevel() + 1;

        return 0;
    }

    public List<Message> getChildren()
    {
        return children;
    }

    /**
     * Gives a short display name: a String comes back unchanged, a Class gives its simple name, an
     * int[] gives int[], and any other object gives its class name after the last dot, so a nested
     * class keeps its Outer$Inner form.
     */
    public String getName(Object obj)
    {
        if (obj == null)
            return "";

        String result;
        if (obj instanceof String)
            return obj.toString();

        if (obj instanceof Class)
            return ((Class<?>) obj).getSimpleName();

        Class<?> clazz = obj.getClass();
        // special handling for arrays
        if (clazz.isArray())
        {
            result = clazz.getComponentType().getSimpleName();
            return result + "[]";
        }

        result = clazz.getName();
        return result.substring(result.lastIndexOf(".") + 1);
    }

    public boolean showAlways()
    {
        // unwrap nested I18NMessage keys down to the innermost one
        II18nMsg mesg = key;
        while (mesg instanceof I18NMessage)
            mesg = ((I18NMessage) mesg).key;
        // True only when the innermost key implements IShowAlwaysMessage and reports true.
        if (mesg instanceof IShowAlwaysMessage)
            if (((IShowAlwaysMessage) mesg).showAlways())
                return true;
        return false;
    }

    /**
     * No severity is set here, so the node starts at 0 and takes the highest severity of the
     * children added to it.
     */
    public static Message createCoverMessage(Object thrower, II18nMsg key)
    {
        Message msg = new Message(key);
        msg.thrower = thrower;
        return msg;
    }

    public static Message createInfoMessage(II18nMsg key)
    {
        Message msg = new Message(key);
        msg.severity = INFO;
        return msg;
    }

    public static Message createConfirmMessage(II18nMsg key)
    {
        // for yes/no dialogs
        Message msg = new Message(key);
        msg.severity = CONFIRM;
        return msg;
    }

    /**
     * For an exception A caused by B, the result is the key node holding A, a child with A's text
     * holding B, and a grandchild with B's text. An exception without message text contributes its
     * simple class name, and a CompositeProblemException contributes its problems instead of its
     * text.
     */
    public static Message createErrorMessage(Object thrower, II18nMsg key, boolean show, Throwable exception)
    {
        Message msg = createCoverMessage(thrower, key);

        if (exception instanceof CompositeProblemException)
            msg.add(((CompositeProblemException) exception).getProblems());
        else
        {
            if (exception != null)
            {
                msg.exception = exception;
                String exceptionText = exception.getMessage();
                if (exceptionText == null || exceptionText.isEmpty())
                    exceptionText = exception.getClass().getSimpleName();
                if (exception.getCause() != null)
                    msg.add(createErrorMessage(thrower, new I18NWrapper(exceptionText), false, exception.getCause()));
                else
                    msg.add(createErrorMessage(thrower, new I18NWrapper(exceptionText), false, null));
            }
        }

        // Set after the children are added, so it replaces any severity they raised.
        msg.severity = show ? SHOW_ERROR : ERROR;
        return msg;

    }

    /**
     * Follows the same nesting as createErrorMessage, but uses plain strings wrapped in
     * I18NWrapper and puts every level at ERROR.
     */
    public static Message createInternalErrorMessage(Object thrower, String message, Throwable exception, Object... params)
    {
        Message msg = new Message(new I18NWrapper(message));
        msg.thrower = thrower;
        msg.severity = ERROR;
        if (exception instanceof CompositeProblemException)
            msg.add(((CompositeProblemException) exception).getProblems());
        else
        {
            if (exception != null)
            {
                msg.exception = exception;
                String exceptionText = exception.getMessage();
                if (exceptionText == null || exceptionText.isEmpty())
                    exceptionText = exception.getClass().getSimpleName();
                if (exception.getCause() != null)
                    msg.add(createInternalErrorMessage(thrower, exceptionText, exception.getCause()));
                else
                    msg.add(createInternalErrorMessage(thrower, exceptionText, null));
            }
        }

        return msg;
    }

    public static Message createEmergencyMessage(Object thrower, II18nMsg key, Throwable exception)
    {
        Message msg = createErrorMessage(thrower, key, false, exception);
        // Built as a non-shown error first so the cause chain is kept, then forced to CANCEL.
        msg.severity = CANCEL;
        return msg;
    }

    public static Message createRestartMessage(II18nMsg key)
    {
        Message msg = new Message(key);
        msg.severity = RESTART;
        return msg;
    }

    public boolean isEmpty()
    {
        return children.isEmpty();
    }

    /**
     * A null message is ignored. Otherwise the severity here only rises: an INFO node that gains
     * an ERROR child becomes ERROR, and the child's parent becomes this node.
     */
    public void add(Message message)
    {
        if (message == null)
            return;

        int newSev = message.severity;
        if (newSev > severity)
            severity = newSev;
        message.parent = this;
        children.add(message);
    }

    public Message addInfo(II18nMsg key)
    {
        Message info = createInfoMessage(key);
        add(info);
        return info;
    }

    public Message addError(II18nMsg key, Throwable e)
    {
        // The child reuses this node's thrower.
        Message error = createErrorMessage(thrower, key, false, e);
        add(error);
        return error;
    }

    public boolean contains(Message msg)
    {
        // Checks direct children only, not deeper levels.
        return children.contains(msg);
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // The key's text is read before the severity is checked, so a null key throws here.
        String text = key.getText();
         switch (severity)
         {
            case INFO:
                buf.append(text);
              break;
            case CONFIRM:
                buf.append("CONFIRM: ").append(text).append("? ").append((yesText != null) ? yesText : "yes").append("/")
                   .append((noText != null) ? noText : "no");
              break;
            case SHOW_ERROR:
            case ERROR:
                buf.append((severity == ERROR ? "ERROR" : "SHOW_ERROR")).append(" in ");
                buf.append(getName(thrower));
                buf.append(": ");
                buf.append(text);
                if (exception != null)
                {
                    buf.append("; ");
                    buf.append(exception.toString());
                }
              break;
            case CANCEL:
                // CANCEL prints only the exception, not the key's text.
                buf.append("CANCEL: ").append((exception != null) ? exception : "");
              break;
            case RESTART:
                buf.append("RESTART in ").append(getName(thrower)).append(": ").append(text);
              break;
            default:
                buf.append("unknown severity").append(": in ");
               break;

         }

         for (Message child : children)
         {
            buf.append("\n");
            // Indentation uses this node's level, so a root's children start flush and each deeper
            // level adds two spaces when its parent renders itself.
            for (int i = 0; i < getLevel(); i++)
               buf.append("  ");
            buf.append(child.toString());
         }

         return buf.toString();
    }
}
