/*
 * Polyline element whose points text SVGParser.getPath turns into path elements for a JavaFX Path;
 * fill starts null.
 */
package de.evbenia.core.ui.svg.entities;

import de.evbenia.core.ui.svg.SVGParser;

import java.util.List;

public class PolyLineElement extends ElementBase {

    {
        fill = null;
    }

    public List<javafx.scene.shape.PathElement> points;

    public void setPoints(String txt) {
        points = SVGParser.getPath(txt);
    }

    @Override
    public javafx.scene.Node createNode() {
        return new javafx.scene.shape.Path(points);
    }
}
