/*
 * Rectangle element whose setters parse position, size and corner radii with SVGParser.getNumber
 * and whose createNode builds a JavaFX Rectangle with rounded corners.
 */
package de.evbenia.core.ui.svg.entities;

import de.evbenia.core.ui.svg.SVGParser;

public class RectElement extends ElementBase {

    public double x;
    public double y;
    public double width;
    public double height;
    public double rx;
    public double ry;
    /**
     * Records whether ry was given, because an unset ry falls back to rx.
     */
    private boolean rySet;

    public void setX(String txt) {
        this.x = SVGParser.getNumber(txt);
    }

    public void setY(String txt) {
        this.y = SVGParser.getNumber(txt);
    }

    public void setWidth(String txt) {
        this.width = SVGParser.getNumber(txt);
    }

    public void setHeight(String txt) {
        this.height = SVGParser.getNumber(txt);
    }

    public void setRx(String txt) {
        this.rx = SVGParser.getNumber(txt);
    }

    public void setRy(String txt) {
        this.ry = SVGParser.getNumber(txt);
        this.rySet = true;
    }

    @Override
    public javafx.scene.Node createNode() {
        javafx.scene.shape.Rectangle shape = new javafx.scene.shape.Rectangle(x,
                y, width, height);
        // JavaFX arcs are diameters, so radii are doubled; for example rx 5 without ry gives arcs
        // of 10 by 10.
        shape.setArcWidth(2 * rx);
        shape.setArcHeight(2 * (rySet ? ry : rx));
        return shape;
    }

}
