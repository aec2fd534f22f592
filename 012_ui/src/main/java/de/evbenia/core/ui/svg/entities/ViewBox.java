/*
 * Plain holder for the four integer viewBox values produced by SVGParser.getViewBox.
 */
package de.evbenia.core.ui.svg.entities;

public class ViewBox {

    public int x;
    public int y;
    public int width;
    public int height;

}
