package de.evbenia.core.graphics;

/**
 * Classes implementing this interface can be translated. This usually
 * means, that they are moved or scaled in the screen.
 *
 * 
 */
public interface Translatable{

    /**
     * In the best case, this thing is moved that much in x or y
     * direction.
     */
    public void performTranslate(int dx, int dy);

    /**
     * In the best case, this thing is scaled by the given factor.
     */
    public void performScale(double factor);
}
