package de.evbenia.workbench.ui.images;

/**
 * An object which requested the image of an {@link ImageWrapper} and is notified as soon as the
 * image has been loaded.
 */
public interface IImageTarget {

    /**
     * Called once the requested image has been loaded. The image is then held by the wrapper.
     */
    void imageLoaded();
}
