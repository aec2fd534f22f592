/*
 * Group element whose node is an empty JavaFX Group that SvgLoader fills with its children's
 * nodes.
 */
package de.evbenia.core.ui.svg.entities;

public class GElement extends ElementBase {

    @Override
    public javafx.scene.Node createNode() {
        return new javafx.scene.Group();
    }

}
