package de.evbenia.core.ui.controls;

import de.evbenia.core.utils.Utils;

import javafx.scene.paint.Color;

/**
 * Color utiliy for cell colors.
 *
 */
public class ColorUtil {

    /**
     * Adjust colors of cell editor.
     * @param bgColor
     * @param fgColor
     * @return the updated colors in a string builder {@code StringBuilder}.
     */
    public static StringBuilder adjustColor(Color bgColor, Color fgColor) {
        // Returns null when both colors are null, so callers must handle a null builder.
        StringBuilder sb = null;
        String rgba = "";
        if (bgColor != null) {
            rgba = Utils.getRGBA(bgColor);
            sb = new StringBuilder("-fx-background-color:").append(rgba).append(";");
        }
        if (fgColor != null) {
            if (sb == null) {
                sb = new StringBuilder();
            }
            sb.append("-fx-text-fill: ").append(Utils.getRGBA(fgColor)).append(";");
        } else if (bgColor != null) {
            sb.append("-fx-text-fill: ladder(")
            .append(rgba)
            .append(", -fx-light-text-color 45%,")
            .append("-fx-dark-text-color  46%,")
            .append("-fx-dark-text-color  59%,")
            .append("-fx-mid-text-color   60%);");
        }
        return sb;
    }

    /**
     * Adjust color of cell.
     * @param bgColor
     * @return the updated color as a string.
     */
    public static String adjustTextColor(Color bgColor) {
        // A null background gives an empty string here, unlike adjustColor, which returns null.
        return bgColor != null ? new StringBuilder("-fx-text-fill: ladder(")
                .append(Utils.getRGBA(bgColor))
                .append(", -fx-light-text-color 45%,")
                .append("-fx-dark-text-color  46%,")
                .append("-fx-dark-text-color  59%,")
                .append("-fx-mid-text-color   60%);").toString() : "";
    }

}
