package de.evbenia.core.ui.svg.entities;

/**
 * Represents the CSS-Style element in a SVG document.
 */
public class StyleElement extends ElementBase {

    /**
     * SvgLoader parses text only when type is text/css.
     */
    public String type;
    public String text;

}
