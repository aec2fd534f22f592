/*
 * Path element whose d text is handed unchanged to a JavaFX SVGPath node.
 */
package de.evbenia.core.ui.svg.entities;

public class PathElement extends ElementBase {

    public String d;

    @Override
    public javafx.scene.Node createNode() {
        javafx.scene.shape.SVGPath shape = new javafx.scene.shape.SVGPath();
        shape.setContent(d);
        return shape;
    }

}
