/*
 * Linear gradient element whose stops are added by SvgLoader from its stop children and whose
 * getGradient turns coordinates, units, spread method and stops into a JavaFX LinearGradient.
 * Values from a referenced gradient can be copied in through setParentGradient before the paint is
 * built.
 */
package de.evbenia.core.ui.svg.entities;

import de.evbenia.core.ui.svg.SVGParser;

import java.util.LinkedList;
import java.util.List;

import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;

public class LinearGradientElement extends ElementBase {

    public double x1;
    public double y1;
    /**
     * With x1, y1 and y2 at 0, the default end point runs the gradient horizontally across the
     * whole box.
     */
    public double x2 = 1;
    public double y2;
    public String href;
    public String spreadMethod;
    public String gradientUnits;

    public List<Stop> stops = new LinkedList<Stop>();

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

    public void setHref(String txt) {
        // A reference such as "#base" is stored as "base", matching the ids used as keys in
        // SvgLoader's paints.
        if (txt.startsWith("#")) {
            txt = txt.substring(1);
        }
        this.href = txt;
    }

    public void addStop(Stop stop) {
        stops.add(stop);
    }

    /**
     * Copies only the parent values that differ from the defaults 0, 0, 1, 0, overwriting this
     * element's own coordinates; the parent's stops are taken only when this element has none.
     */
    public void setParentGradient(Paint paint) {
        if (paint instanceof LinearGradient) {
            LinearGradient parent = (LinearGradient) paint;
            if (parent.getStartX() != 0.0) {
                this.x1 = parent.getStartX();
            }
            if (parent.getStartY() != 0.0) {
                this.y1 = parent.getStartY();
            }
            if (parent.getEndX() != 1.0) {
                this.x2 = parent.getEndX();
            }
            if (parent.getEndY() != 0.0) {
                this.y2 = parent.getEndY();
            }
            if (stops.isEmpty() && !parent.getStops().isEmpty()) {
                this.stops.addAll(parent.getStops());
            }
        }
    }

    public Paint getGradient() {
        // Coordinates are treated as fractions of the shape's bounds unless gradientUnits is
        // userSpaceOnUse.
        boolean proportional = !"userSpaceOnUse".equals(gradientUnits);
        return new LinearGradient(x1, y1, x2, y2, proportional, getCycleMethod(), stops);
    }

    /**
     * Anything other than reflect or repeat, including null, gives NO_CYCLE.
     */
    protected CycleMethod getCycleMethod() {
        CycleMethod cm = CycleMethod.NO_CYCLE;
        if ("reflect".equals(spreadMethod)) {
            cm = CycleMethod.REFLECT;
        } else if ("repeat".equals(spreadMethod)) {
            cm = CycleMethod.REPEAT;
        }
        return cm;
    }

}
