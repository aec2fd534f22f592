/*
 * Shows the facade's image, or a fixed placeholder image while the facade's wrapper has no image
 * loaded yet. In that case refresh asks the wrapper to load and passes this figure as the target.
 * Once loading finishes, imageLoaded runs refresh again. Layout stretches the single image figure
 * to the whole figure size.
 */
package de.evbenia.forms.ui.view.view;

import de.evbenia.core.ui.figures.ImageFigure;
import de.evbenia.core.ui.images.ImageProvider;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.config.facades.ImageFacade;
import de.evbenia.workbench.ui.images.IImageTarget;
import de.evbenia.workbench.ui.images.ImageWrapper;

/**
 * Displays Images to the user.
 *
 * @see ImageFacade
 */
public class ImageDisplayFigure extends AbstractDisplayFigure implements IImageNames, IImageTarget {

    public ImageFigure image;

    public ImageDisplayFigure(ImageFacade facade) {
        super(facade);
        // The placeholder is shown from construction until the first refresh finds a loaded image.
        add(image = new ImageFigure(ImageProvider.getImage("welcome_vogel")));
    }

    /** {@inheritDoc} */
    @Override
    public void refresh() {
        ImageWrapper wrapper = ((ImageFacade) facade).getImage();
        if (wrapper != null && wrapper.image != null) {
            image.setImage(wrapper.image);
        } else {
            image.setImage(ImageProvider.getImage("welcome_vogel"));
            // A missing wrapper only gets the placeholder, while a wrapper without image bits is
            // asked to load them. When imageLoaded then calls refresh, it takes the first branch.
            if (wrapper != null)
                wrapper.requestImage(this);
        }
        setBounds(facade.getRelBounds());
        revalidateAndPaint();
    }

    @Override
    public void imageLoaded() {
        //Wrapper loaded the bits for us
        refresh();
    }

    public void layout() {
        // Only the size is set, so the image covers the figure from its local origin.
        image.setSize(bounds.getSize());
    }
}
