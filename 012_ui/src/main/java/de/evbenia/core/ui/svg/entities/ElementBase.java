/*
 * Holds the attributes shared by every SVG element, each filled from attribute text by a setter,
 * plus the children list that SvgLoader walks. Fill and stroke are PaintProperty objects that can
 * carry an opacity apart from their colour, and the stroke fields start at SVG's initial values
 * (butt caps, miter joins, miter limit 4, nonzero fill). createNode returns null here and is
 * overridden by element types that produce nodes.
 */
package de.evbenia.core.ui.svg.entities;

import de.evbenia.core.ui.svg.SVGParser;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.transform.Transform;

/**
 * 
 * Contains the properties of an svg element.
 *
 */
public class ElementBase {

    // BASICS
    public List<ElementBase> children = new LinkedList<ElementBase>();
    public String id;

    // STYLES
    public PaintProperty fill;
    public PaintProperty stroke;
    public double strokeWidth;
    public StrokeLineCap strokeLineCap = StrokeLineCap.BUTT;
    public StrokeLineJoin strokeLineJoin = StrokeLineJoin.MITER;
    public double strokeMiterLimit = 4;
    /**
     * Shared immutable empty list until setStrokeDashArray replaces it, so it must be replaced
     * rather than added to.
     */
    public List<Double> strokeDashArray = Collections.emptyList();
    public double strokeDashOffset;
    public FillRule fillRule = FillRule.NON_ZERO;

    /**
     * Null until a transform attribute is parsed; SvgLoader skips the null case.
     */
    public List<Transform> transformations;
    /**
     * Value of the class attribute, which SvgLoader turns into a ".clazz" CSS selector.
     */
    public String clazz;

    /**
     * Null when there is no fill or its paint is not a Color, such as a gradient.
     */
    public Color getFillColor() {
        return (fill != null) && (fill.paint instanceof Color) ? (Color) fill.paint
                : null;
    }

    public Color getStrokeColor() {
        return (stroke != null) && (stroke.paint instanceof Color) ? (Color) stroke.paint
                : null;
    }

    public void setFill(String txt) {
        this.fill = SVGParser.getColor(txt);
    }

    /**
     * Opacity comes from the fill property; with no fill it is 1.0.
     */
    public double getOpacity() {
        double opacity = 1.0;

        if (fill != null) {
            opacity = fill.getOpacity();
        }

        return opacity;
    }

    /**
     * The opacity attribute is handled exactly like fill-opacity.
     */
    public void setOpacity(String txt) {
        setFillOpacity(txt);
    }

    public void setFillOpacity(String txt) {
        double value = SVGParser.getNumber(txt);

        // A value of 1.0 is skipped; for example fill-opacity 0.5 before any fill creates a
        // property holding only that opacity, which a later setFill then replaces together with
        // the opacity.
        if (value != 1.0) {
            if (this.fill == null) {
                this.fill = new PaintProperty(value);
            } else {
                this.fill.setOpacity(value);
            }
        }
    }

    public void setStroke(String txt) {
        this.stroke = SVGParser.getColor(txt);
    }

    public void setStrokeOpacity(String txt) {
        double value = SVGParser.getNumber(txt);

        if (value != 1.0) {
            if (this.stroke == null) {
                this.stroke = new PaintProperty(value);
            } else {
                this.stroke.setOpacity(value);
            }
        }
    }

    public void setStrokeWidth(String txt) {
        this.strokeWidth = SVGParser.getNumber(txt);
    }

    /**
     * Unknown values leave the current cap unchanged, as in the line-join and fill-rule setters
     * below.
     */
    public void setStrokeLineCap(String txt) {
        if ("butt".equals(txt)) {
            strokeLineCap = StrokeLineCap.BUTT;
        } else if ("round".equals(txt)) {
            strokeLineCap = StrokeLineCap.ROUND;
        } else if ("square".equals(txt)) {
            strokeLineCap = StrokeLineCap.SQUARE;
        }
    }

    public void setStrokeLineJoin(String txt) {
        if ("miter".equals(txt)) {
            strokeLineJoin = StrokeLineJoin.MITER;
        } else if ("round".equals(txt)) {
            strokeLineJoin = StrokeLineJoin.ROUND;
        } else if ("bevel".equals(txt)) {
            strokeLineJoin = StrokeLineJoin.BEVEL;
        }
    }

    public void setStrokeMiterLimit(String txt) {
        this.strokeMiterLimit = SVGParser.getNumber(txt);
    }

    public void setStrokeDashArray(String txt) {
        this.strokeDashArray = SVGParser.getNumberArray(txt);
    }

    public void setStrokeDashOffset(String txt) {
        this.strokeDashOffset = SVGParser.getNumber(txt);
    }

    public void setFillRule(String txt) {
        if ("nonzero".equals(txt)) {
            fillRule = FillRule.NON_ZERO;
        } else if ("evenodd".equals(txt)) {
            fillRule = FillRule.EVEN_ODD;
        }
    }

    /**
     * Passes the inline style text to SVGParser.setStyle together with this element.
     */
    public void setStyle(String txt) {
        SVGParser.setStyle(this, txt);
    }

    public void setTransform(String txt) {
        this.transformations = SVGParser.getTransform(txt);
    }

    /**
     * Any element type that reaches SvgLoader.handleCommon must override this, because the result
     * is used there without a null check.
     */
    public Node createNode() {
        return null;
    }

}
