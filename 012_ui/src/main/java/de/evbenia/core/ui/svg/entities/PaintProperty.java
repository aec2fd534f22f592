/*
 * Pairs a fill or stroke paint with an opacity. The paint may be a Color, a gradient or absent,
 * with a key as another possible content. For a Color the opacity is folded into its alpha;
 * otherwise it is kept in a separate field.
 */
package de.evbenia.core.ui.svg.entities;

import de.evbenia.core.ui.svg.SVGParser;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

public class PaintProperty {

    public Paint paint;
    public String key;

    private double opacity = 1.0;

    public PaintProperty(Paint paint) {
        this.paint = paint;
    }

    public PaintProperty(String key) {
        this.key = key;
    }

    public PaintProperty(double opacity) {
        this.opacity = opacity;
    }

    /**
     * A Color's own alpha is returned unless the paint equals SVGParser.NONE; otherwise the stored
     * opacity is returned.
     */
    public double getOpacity() {
        return (paint instanceof Color && !SVGParser.NONE.equals(paint)) ? ((Color) paint)
                .getOpacity() : opacity;
    }

    public void setOpacity(double opacity) {
        if (paint instanceof Color) {
            Color c = ((Color) paint);
            // Multiplies into the colour's alpha, for example 0.8 times 0.5 gives 0.4, and resets
            // the separate opacity to 1.0 so it is not applied twice.
            paint = new Color(c.getRed(), c.getGreen(), c.getBlue(),
                    c.getOpacity() * opacity);
            this.opacity = 1.0;
        } else {
            this.opacity = opacity;
        }
    }

    public Color getColor() {
        return (paint instanceof Color) ? (Color) paint : null;
    }

}
