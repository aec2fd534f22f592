/*
 * Gradient stop element whose offset and colour SvgLoader adds to the enclosing gradient through
 * getStop.
 */
package de.evbenia.core.ui.svg.entities;

import de.evbenia.core.ui.svg.SVGParser;

import javafx.scene.paint.Stop;

public class StopElement extends ElementBase {

    public double offset;

    public void setOffset(String txt) {
        offset = SVGParser.getNumber(txt);
    }

    @Override
    public void setStyle(String txt) {
        SVGParser.setStyle(this, txt);
    }

    public Stop getStop() {
        // The colour comes from the fill property, so a fill must have been set.
        return new Stop(offset, fill.getColor());
    }
}
