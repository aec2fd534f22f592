package de.evbenia.core.ui.svg.entities;

import de.evbenia.core.ui.svg.SVGParser;

import java.util.List;

import javafx.scene.shape.ClosePath;

/**
 * Drawn as a Path like a polyline. points is null until setPoints runs.
 */
public class PolygonElement extends ElementBase {

    {
        fill = null;
    }

    public List<javafx.scene.shape.PathElement> points;

    public void setPoints(String txt) {
        this.points = SVGParser.getPath(txt);
        // Close the path so the shape is closed in any case.
        points.add(new ClosePath());
    }

    @Override
    public javafx.scene.Node createNode() {
        return new javafx.scene.shape.Path(points);
    }
}
