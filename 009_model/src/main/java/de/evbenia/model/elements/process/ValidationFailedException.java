package de.evbenia.model.elements.process;

import de.evbenia.core.logging.II18nMsg;

/**
 * Exception to mark that a value could not be set properly.<br/>
 * These will make noise to the UI.
 */
public class ValidationFailedException extends Exception {
    
    /**
     * The key that occured
     */
    private II18nMsg key;
    
    /**
     * Flagging thats is is alright to overrule this problem.
     */
    public boolean overrule;

    
    
    /**
     * A new ValidationFailedException for given key. Needs no context.
     * In addition there is the following flag, to point out that this might be
     * rather an information.
     * @param key for i18n message
     * @param overrule flag to indicate that overruling this is possible
     */
    public ValidationFailedException(II18nMsg key, boolean overrule) {
        // Delegates first so the key is set before the flag.
        this(key);
        this.overrule = overrule;
    }
    
    /**
     * A new ValidationFailedException for given key. Needs no context.
     * @param key for i18n message
     */
    public ValidationFailedException(II18nMsg key) {
        this.key = key;
    }
    
    /**
     * Returns the problem that lead to ValidationFailedException.
     * @return the problem
     */
    public II18nMsg getProblem() {
        return this.key;
    }
    
    @Override
    public String getMessage() {
        // The leading newline puts the text on its own line after the "ClassName: " prefix from
        // toString(). With no key, a fixed marker is returned instead.
        return this.key != null ? ("\n"+this.key.getText()) : "ValidationFailedException(NO_CONTENT)";
    }
    
    /**
     * Normal toString(). 
     * @return the plain output like toString() implementation.
     */
    public String toString() {
        String s = getClass().getSimpleName();
        // Throwable's default getLocalizedMessage() returns getMessage(), which here is never
        // null.
        String message = getLocalizedMessage();
        
        return (message != null) ? (s + ": " + message) : s;
    }

   
}
