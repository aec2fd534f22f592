package de.evbenia.core.ui.controls;

import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

/**
 * A special container that prevents it's content from being drawn
 * outside it's own layoutbounds.
 *
 */
public class ClippedContainer extends Region {

    private final Rectangle clipRect;

    /**
     * Constructor.
     * @param content
     */
    public ClippedContainer(Node content) {
        getChildren().setAll(content);
        clipRect = new Rectangle();
        clipRect.setSmooth(false);
        // The clip rectangle is bound to the region's width and height, so content stays hidden
        // outside the current bounds after every resize.
        clipRect.widthProperty().bind(widthProperty());
        clipRect.heightProperty().bind(heightProperty());
        setClip(clipRect);
    }

}
