/*
 * Line element whose setters parse the two end points with SVGParser.getNumber and whose
 * createNode builds a JavaFX Line; unset coordinates stay 0, and the instance initializer leaves
 * fill null.
 */
package de.evbenia.core.ui.svg.entities;

import de.evbenia.core.ui.svg.SVGParser;

public class LineElement extends ElementBase {

    {
        fill = null;
    }

    public double x1;
    public double y1;
    public double x2;
    public double y2;

    public void setX1(String txt) {
        this.x1 = SVGParser.getNumber(txt);
    }

    public void setY1(String txt) {
        this.y1 = SVGParser.getNumber(txt);
    }

    public void setX2(String txt) {
        this.x2 = SVGParser.getNumber(txt);
    }

    public void setY2(String txt) {
        this.y2 = SVGParser.getNumber(txt);
    }

    @Override
    public javafx.scene.Node createNode() {
        return new javafx.scene.shape.Line(x1, y1, x2, y2);
    }

}
