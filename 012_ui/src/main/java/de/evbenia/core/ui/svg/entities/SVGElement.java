/*
 * Root svg element holding position, size and the parsed viewBox; SvgLoader uses only its id,
 * which becomes the id of the root Group.
 */
package de.evbenia.core.ui.svg.entities;

import de.evbenia.core.ui.svg.SVGParser;

public class SVGElement extends ElementBase {

    public double x;
    public double y;
    public double width;
    public double height;

    public ViewBox viewBox;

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

    public void setViewBox(String txt) {
        this.viewBox = SVGParser.getViewBox(txt);
    }

}
