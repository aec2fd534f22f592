/*
 * Circle element whose setters parse cx, cy and r with SVGParser.getNumber and whose createNode
 * builds a JavaFX Circle from them; unset values stay 0.
 */
package de.evbenia.core.ui.svg.entities;

import de.evbenia.core.ui.svg.SVGParser;

public class CircleElement extends ElementBase {

    public double cx;
    public double cy;
    public double r;

    public void setCx(String txt) {
        this.cx = SVGParser.getNumber(txt);
    }

    public void setCy(String txt) {
        this.cy = SVGParser.getNumber(txt);
    }

    public void setR(String txt) {
        this.r = SVGParser.getNumber(txt);
    }

    @Override
    public javafx.scene.Node createNode() {
        return new javafx.scene.shape.Circle(cx, cy, r);
    }

}
