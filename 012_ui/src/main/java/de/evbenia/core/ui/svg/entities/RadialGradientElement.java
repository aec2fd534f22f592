package de.evbenia.core.ui.svg.entities;

import de.evbenia.core.ui.svg.SVGParser;

import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;

public class RadialGradientElement extends LinearGradientElement {

    public double cx = 0.5;
    public double cy = 0.5;
    public double r = 0.5;
    public double fx;
    public double fy;

    public void setCx(String txt) {
        this.cx = SVGParser.getNumber(txt);
    }

    public void setCy(String txt) {
        this.cy = SVGParser.getNumber(txt);
    }

    public void setR(String txt) {
        this.r = SVGParser.getNumber(txt);
    }

    public void setFx(String txt) {
        this.fx = SVGParser.getNumber(txt);
    }

    public void setFy(String txt) {
        this.fy = SVGParser.getNumber(txt);
    }

    @Override
    public Paint getGradient() {
        // The vector is from the centre to the focus. With unset fx and fy the focus sits at 0,0,
        // so the defaults give dx = dy = −0.5 and a distance of about 0.707, i.e. about 1.414 radii.
        double dx = fx - cx;
        double dy = fy - cy;
        float focusDistance = (float) (Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2)) / r);
        float focusAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
        boolean proportional = false;
        return new RadialGradient(focusAngle, focusDistance, cx, cy, r, proportional, getCycleMethod(), stops);
    }
}
