/*
 * Fills the figure with a gradient taken from a RectangleFacade. Refresh copies the bounds, the
 * start and end colours and the direction. Layout sizes the gradient figure to the figure's own
 * size.
 */
package de.evbenia.forms.ui.view.view;

import de.evbenia.core.ui.figures.GradientFigure;
import de.evbenia.forms.ui.config.facades.RectangleFacade;

/**
 * Realizes a dummy rectangle.
 *
 * @see RectangleFacade
 */
public class RectangleDisplayFigure extends AbstractDisplayFigure {

    private GradientFigure gradientFigure = new GradientFigure();

    public RectangleDisplayFigure(RectangleFacade facade) {
        super(facade);
        add(gradientFigure);
    }

    @Override
    public void refresh() {
        setBounds(facade.getRelBounds());
        RectangleFacade rectangleFacade = (RectangleFacade) facade;
        // With no top colour the gradient starts and ends at the bottom colour, which gives a
        // single-colour fill.
        gradientFigure.start = rectangleFacade.topColor != null ? rectangleFacade.topColor : rectangleFacade.bottomColor;
        gradientFigure.end = rectangleFacade.bottomColor;
        // The gradient runs vertically unless the facade asks for a horizontal one.
        gradientFigure.vertical = !rectangleFacade.horizontal;
    }

    @Override
    public void layout() {
        gradientFigure.setSize(bounds.getSize());
    }

}
