/*
 * Ellipse element whose setters parse cx, cy, rx and ry with SVGParser.getNumber and whose
 * createNode builds a JavaFX Ellipse with those values; unset values stay 0.
 */
package de.evbenia.core.ui.svg.entities;

import de.evbenia.core.ui.svg.SVGParser;

public class EllipseElement extends ElementBase {

    public double cx;
    public double cy;
    public double rx;
    public double ry;

    public void setCx(String txt) {
        this.cx = SVGParser.getNumber(txt);
    }

    public void setCy(String txt) {
        this.cy = SVGParser.getNumber(txt);
    }

    public void setRx(String txt) {
        this.rx = SVGParser.getNumber(txt);
    }

    public void setRy(String txt) {
        this.ry = SVGParser.getNumber(txt);
    }

    @Override
    public javafx.scene.Node createNode() {
        return new javafx.scene.shape.Ellipse(cx, cy, rx, ry);
    }

}
