/*
 * Represents a color as three integer channels in 0..255 with an optional name. It converts
 * between that form and text, HSB values and a JavaFX Color. A table of named entries backs lookup
 * by name in the text constructor, and a parallel set of unnamed constants gives direct access to
 * the same values. Every integer constructor goes through setRGB, which clamps each channel, so
 * equals, hashCode and the text output can assume that range. The HSB constructor instead rounds
 * values derived from inputs clamped to 0..1. The derived helpers change, getLuminance, getHSB and
 * getCopy read the public channel fields and never modify the channels of this instance.
 */
package de.evbenia.core.constants;

import javafx.scene.paint.Color;

/**
 * Data type for red, green, blue (RGB) values.
 */
public class RGB {
    /**
     * Named entries searched in order by the single-word form of the String constructor; each name
     * is upper case so it can be compared with the upper-cased input. AQUA and CYAN, and FUCHSIA
     * and MAGENTA, carry the same channels, so either name yields the same color and the entries
     * compare equal.
     */
    public static final RGB[] COLORS = new RGB[] {
            new RGB("PINK", 255, 192, 203), new RGB("LIGHTPINK", 255, 182, 193),
            new RGB("HOTPINK", 255, 105, 180), new RGB("DEEPPINK", 255, 20, 147),
            new RGB("PALEVIOLETRED", 219, 112, 147), new RGB("MEDIUMVIOLETRED", 199, 21, 133),
            new RGB("LIGHTSALMON", 255, 160, 122), new RGB("SALMON", 250, 128, 114),
            new RGB("DARKSALMON", 233, 150, 122), new RGB("LIGHTCORAL", 240, 128, 128),
            new RGB("INDIANRED", 205, 92, 92), new RGB("CRIMSON", 220, 20, 60),
            new RGB("FIREBRICK", 178, 34, 34), new RGB("DARKRED", 139, 0, 0),
            new RGB("RED", 255, 0, 0), new RGB("ORANGERED", 255, 69, 0),
            new RGB("TOMATO", 255, 99, 71), new RGB("CORAL", 255, 127, 80),
            new RGB("DARKORANGE", 255, 140, 0), new RGB("ORANGE", 255, 165, 0),
            new RGB("YELLOW", 255, 255, 0), new RGB("LIGHTYELLOW", 255, 255, 224),
            new RGB("LEMONCHIFFON", 255, 250, 205), new RGB("LIGHTGOLDENRODYELLOW", 250, 250, 210),
            new RGB("PAPAYAWHIP", 255, 239, 213), new RGB("MOCCASIN", 255, 228, 181),
            new RGB("PEACHPUFF", 255, 218, 185), new RGB("PALEGOLDENROD", 238, 232, 170),
            new RGB("KHAKI", 240, 230, 140), new RGB("DARKKHAKI", 189, 183, 107),
            new RGB("GOLD", 255, 215, 0),
            new RGB("CORNSILK", 255, 248, 220), new RGB("BLANCHEDALMOND", 255, 235, 205),
            new RGB("BISQUE", 255, 228, 196), new RGB("NAVAJOWHITE", 255, 222, 173),
            new RGB("WHEAT", 245, 222, 179),
            new RGB("BURLYWOOD", 222, 184, 135), new RGB("TAN", 210, 180, 140),
            new RGB("ROSYBROWN", 188, 143, 143), new RGB("SANDYBROWN", 244, 164, 96),
            new RGB("GOLDENROD", 218, 165, 32), new RGB("DARKGOLDENROD", 184, 134, 11),
            new RGB("PERU", 205, 133, 63), new RGB("CHOCOLATE", 210, 105, 30),
            new RGB("SADDLEBROWN", 139, 69, 19), new RGB("SIENNA", 160, 82, 45),
            new RGB("BROWN", 165, 42, 42), new RGB("MAROON", 128, 0, 0),
            new RGB("DARKOLIVEGREEN", 85, 107, 47), new RGB("OLIVE", 128, 128, 0),
            new RGB("OLIVEDRAB", 107, 142, 35),
            new RGB("YELLOWGREEN", 154, 205, 50), new RGB("LIMEGREEN", 50, 205, 50),
            new RGB("LIME", 0, 255, 0), new RGB("LAWNGREEN", 124, 252, 0),
            new RGB("CHARTREUSE", 127, 255, 0), new RGB("GREENYELLOW", 173, 255, 47),
            new RGB("SPRINGGREEN", 0, 255, 127), new RGB("MEDIUMSPRINGGREEN", 0, 250, 154),
            new RGB("LIGHTGREEN", 144, 238, 144), new RGB("PALEGREEN", 152, 251, 152),
            new RGB("DARKSEAGREEN", 143, 188, 143), new RGB("MEDIUMSEAGREEN", 60, 179, 113),
            new RGB("SEAGREEN", 46, 139, 87),
            new RGB("FORESTGREEN", 34, 139, 34), new RGB("GREEN", 0, 128, 0),
            new RGB("DARKGREEN", 0, 100, 0),
            new RGB("AQUA", 0, 255, 255), new RGB("CYAN", 0, 255, 255),
            new RGB("LIGHTCYAN", 224, 255, 255), new RGB("PALETURQUOISE", 175, 238, 238),
            new RGB("AQUAMARINE", 127, 255, 212), new RGB("TURQUOISE", 64, 224, 208),
            new RGB("MEDIUMTURQUOISE", 72, 209, 204), new RGB("DARKTURQUOISE", 0, 206, 209),
            new RGB("LIGHTSEAGREEN", 32, 178, 170), new RGB("CADETBLUE", 95, 158, 160),
            new RGB("DARKCYAN", 0, 139, 139), new RGB("TEAL", 0, 128, 128),
            new RGB("LIGHTSTEELBLUE", 176, 196, 222), new RGB("POWDERBLUE", 176, 224, 230),
            new RGB("LIGHTBLUE", 173, 216, 230),
            new RGB("SKYBLUE", 135, 206, 235), new RGB("LIGHTSKYBLUE", 135, 206, 250),
            new RGB("DEEPSKYBLUE", 0, 191, 255), new RGB("DODGERBLUE", 30, 144, 255),
            new RGB("CORNFLOWERBLUE", 100, 149, 237), new RGB("STEELBLUE", 70, 130, 180),
            new RGB("ROYALBLUE", 65, 105, 225), new RGB("BLUE", 0, 0, 255),
            new RGB("MEDIUMBLUE", 0, 0, 205), new RGB("DARKBLUE", 0, 0, 139),
            new RGB("NAVY", 0, 0, 128), new RGB("MIDNIGHTBLUE", 25, 25, 112),
            new RGB("LAVENDER", 230, 230, 250),
            new RGB("THISTLE", 216, 191, 216), new RGB("PLUM", 221, 160, 221),
            new RGB("VIOLET", 238, 130, 238), new RGB("ORCHID", 218, 112, 214),
            new RGB("FUCHSIA", 255, 0, 255), new RGB("MAGENTA", 255, 0, 255),
            new RGB("MEDIUMORCHID", 186, 85, 211), new RGB("MEDIUMPURPLE", 147, 112, 219),
            new RGB("BLUEVIOLET", 138, 43, 226), new RGB("DARKVIOLET", 148, 0, 211),
            new RGB("DARKORCHID", 153, 50, 204), new RGB("DARKMAGENTA", 139, 0, 139),
            new RGB("PURPLE", 128, 0, 128), new RGB("INDIGO", 75, 0, 130),
            new RGB("DARKSLATEBLUE", 72, 61, 139), new RGB("SLATEBLUE", 106, 90, 205),
            new RGB("MEDIUMSLATEBLUE", 123, 104, 238),
            new RGB("WHITE", 255, 255, 255), new RGB("SNOW", 255, 250, 250),
            new RGB("HONEYDEW", 240, 255, 240), new RGB("MINTCREAM", 245, 255, 250),
            new RGB("AZURE", 240, 255, 255), new RGB("ALICEBLUE", 240, 248, 255),
            new RGB("GHOSTWHITE", 248, 248, 255), new RGB("WHITESMOKE", 245, 245, 245),
            new RGB("SEASHELL", 255, 245, 238),
            new RGB("BEIGE", 245, 245, 220), new RGB("OLDLACE", 253, 245, 230),
            new RGB("FLORALWHITE", 255, 250, 240), new RGB("IVORY", 255, 255, 240),
            new RGB("ANTIQUEWHITE", 250, 235, 215), new RGB("LINEN", 250, 240, 230),
            new RGB("LAVENDERBLUSH", 255, 240, 245), new RGB("MISTYROSE", 255, 228, 225),
            new RGB("GAINSBORO", 220, 220, 220), new RGB("LIGHTGRAY", 211, 211, 211),
            new RGB("SILVER", 192, 192, 192), new RGB("DARKGRAY", 169, 169, 169),
            new RGB("GRAY", 128, 128, 128), new RGB("DIMGRAY", 105, 105, 105),
            new RGB("LIGHTSLATEGRAY", 119, 136, 153),
            new RGB("SLATEGRAY", 112, 128, 144), new RGB("DARKSLATEGRAY", 47, 79, 79),
            new RGB("BLACK", 0, 0, 0), };

    /**
     * Unnamed counterparts of the table entries. They are built with the three-int constructor, so
     * their name stays null and they are separate objects from the table entries, though equals
     * treats matching channels as equal.
     */
    public static final RGB PINK = new RGB(255, 192, 203);
    public static final RGB LIGHTPINK = new RGB(255, 182, 193);
    public static final RGB HOTPINK = new RGB(255, 105, 180);
    public static final RGB DEEPINK = new RGB(255, 20, 147);
    public static final RGB PALEVIOLETRED = new RGB(219, 112, 147);
    public static final RGB MEDIUMVIOLETRED = new RGB(199, 21, 133);
    public static final RGB LIGHTSALMON = new RGB(255, 160, 122);
    public static final RGB SALMON = new RGB(250, 128, 114);
    public static final RGB DARKSALMON = new RGB(233, 150, 122);
    public static final RGB LIGHTCORAL = new RGB(240, 128, 128);
    public static final RGB INDIANRED = new RGB(205, 92, 92);
    public static final RGB CRIMSON = new RGB(220, 20, 60);
    public static final RGB FIREBRICK = new RGB(178, 34, 34);
    public static final RGB DARKRED = new RGB(139, 0, 0);
    public static final RGB RED = new RGB(255, 0, 0);
    public static final RGB ORANGERED = new RGB(255, 69, 0);
    public static final RGB TOMATO = new RGB(255, 99, 71);
    public static final RGB CORAL = new RGB(255, 127, 80);
    public static final RGB DARKORANGE = new RGB(255, 140, 0);
    public static final RGB ORANGE = new RGB(255, 165, 0);
    public static final RGB YELLOW = new RGB(255, 255, 0);
    public static final RGB LIGHTYELLOW = new RGB(255, 255, 224);
    public static final RGB LEMONCHIFFON = new RGB(255, 250, 205);
    public static final RGB LIGHTGOLDENRODYELLOW = new RGB(250, 250, 210);
    public static final RGB PAPAYAWHIP = new RGB(255, 239, 213);
    public static final RGB MOCCASIN = new RGB(255, 228, 181);
    public static final RGB PEACHPUFF = new RGB(255, 218, 185);
    public static final RGB PALEGOLDENROD = new RGB(238, 232, 170);
    public static final RGB KHAKI = new RGB(240, 230, 140);
    public static final RGB DARKKHAKI = new RGB(189, 183, 107);
    public static final RGB GOLD = new RGB(255, 215, 0);
    public static final RGB CORNSILK = new RGB(255, 248, 220);
    public static final RGB BLANCHEDALMOND = new RGB(255, 235, 205);
    public static final RGB BISQUE = new RGB(255, 228, 196);
    public static final RGB NAVAJOWHITE = new RGB(255, 222, 173);
    public static final RGB WHEAT = new RGB(245, 222, 179);
    public static final RGB BURLYWOOD = new RGB(222, 184, 135);
    public static final RGB TAN = new RGB(210, 180, 140);
    public static final RGB ROSYBROWN = new RGB(188, 143, 143);
    public static final RGB SANDYBROWN = new RGB(244, 164, 96);
    public static final RGB GOLDENROD = new RGB(218, 165, 32);
    public static final RGB DARKGOLDENROD = new RGB(184, 134, 11);
    public static final RGB PERU = new RGB(205, 133, 63);
    public static final RGB CHOCOLATE = new RGB(210, 105, 30);
    public static final RGB SADDLEBROWN = new RGB(139, 69, 19);
    public static final RGB SIENNA = new RGB(160, 82, 45);
    public static final RGB BROWN = new RGB(165, 42, 42);
    public static final RGB MAROON = new RGB(128, 0, 0);
    public static final RGB DARKOLIVEGREEN = new RGB(85, 107, 47);
    public static final RGB OLIVE = new RGB(128, 128, 0);
    public static final RGB OLIVEDRAB = new RGB(107, 142, 35);
    public static final RGB YELLOWGREEN = new RGB(154, 205, 50);
    public static final RGB LIMEGREEN = new RGB(50, 205, 50);
    public static final RGB LIME = new RGB(0, 255, 0);
    public static final RGB LAWNGREEN = new RGB(124, 252, 0);
    public static final RGB CHARTREUSE = new RGB(127, 255, 0);
    public static final RGB GREENYELLOW = new RGB(173, 255, 47);
    public static final RGB SPRINGGREEN = new RGB(0, 255, 127);
    public static final RGB MEDIUMSPRINGGREEN = new RGB(0, 250, 154);
    public static final RGB LIGHTGREEN = new RGB(144, 238, 144);
    public static final RGB PALEGREEN = new RGB(152, 251, 152);
    public static final RGB DARKSEAGREEN = new RGB(143, 188, 143);
    public static final RGB MEDIUMSEAGREEN = new RGB(60, 179, 113);
    public static final RGB SEAGREEN = new RGB(46, 139, 87);
    public static final RGB FORESTGREEN = new RGB(34, 139, 34);
    public static final RGB GREEN = new RGB(0, 128, 0);
    public static final RGB DARKGREEN = new RGB(0, 100, 0);
    public static final RGB AQUA = new RGB(0, 255, 255);
    public static final RGB CYAN = new RGB(0, 255, 255);
    public static final RGB LIGHTCYAN = new RGB(224, 255, 255);
    public static final RGB PALETURQUOISE = new RGB(175, 238, 238);
    public static final RGB AQUAMARINE = new RGB(127, 255, 212);
    public static final RGB TURQUOISE = new RGB(64, 224, 208);
    public static final RGB MEDIUMTURQUOISE = new RGB(72, 209, 204);
    public static final RGB DARKTURQUOISE = new RGB(0, 206, 209);
    public static final RGB LIGHTSEAGREEN = new RGB(32, 178, 170);
    public static final RGB CADETBLUE = new RGB(95, 158, 160);
    public static final RGB DARKCYAN = new RGB(0, 139, 139);
    public static final RGB TEAL = new RGB(0, 128, 128);
    public static final RGB LIGHTSTEELBLUE = new RGB(176, 196, 222);
    public static final RGB POWDERBLUE = new RGB(176, 224, 230);
    public static final RGB LIGHTBLUE = new RGB(173, 216, 230);
    public static final RGB SKYBLUE = new RGB(135, 206, 235);
    public static final RGB LIGHTSKYBLUE = new RGB(135, 206, 250);
    public static final RGB DEEPSKYBLUE = new RGB(0, 191, 255);
    public static final RGB DOGDERBLUE = new RGB(30, 144, 255);
    public static final RGB CORNFLOWERBLUE = new RGB(100, 149, 237);
    public static final RGB STEELBLUE = new RGB(70, 130, 180);
    public static final RGB ROYALBLUE = new RGB(65, 105, 225);
    public static final RGB BLUE = new RGB(0, 0, 255);
    public static final RGB MEDIUMBLUE = new RGB(0, 0, 205);
    public static final RGB DARKBLUE = new RGB(0, 0, 139);
    public static final RGB NAVY = new RGB(0, 0, 128);
    public static final RGB MIDNIGHTBLUE = new RGB(25, 25, 112);
    public static final RGB LAVENDER = new RGB(230, 230, 250);
    public static final RGB THISTLE = new RGB(216, 191, 216);
    public static final RGB PLUM = new RGB(221, 160, 221);
    public static final RGB VIOLET = new RGB(238, 130, 238);
    public static final RGB ORCHID = new RGB(218, 112, 214);
    public static final RGB FUCHSIA = new RGB(255, 0, 255);
    public static final RGB MAGENTA = new RGB(255, 0, 255);
    public static final RGB MEDIUMORCHID = new RGB(186, 85, 211);
    public static final RGB MEDIUMPURPLE = new RGB(147, 112, 219);
    public static final RGB BLUEVIOLET = new RGB(138, 43, 226);
    public static final RGB DARKVIOLET = new RGB(148, 0, 211);
    public static final RGB DARKORCHID = new RGB(153, 50, 204);
    public static final RGB DARKMAGENTA = new RGB(139, 0, 139);
    public static final RGB PURPLE = new RGB(128, 0, 128);
    public static final RGB INDIGO = new RGB(75, 0, 130);
    public static final RGB DARKSLATEBLUE = new RGB(72, 61, 139);
    public static final RGB SLATEBLUE = new RGB(106, 90, 205);
    public static final RGB MEDIUMSLATEBLUE = new RGB(123, 104, 238);
    public static final RGB WHITE = new RGB(255, 255, 255);
    public static final RGB SNOW = new RGB(255, 250, 250);
    public static final RGB HONEYDEW = new RGB(240, 255, 240);
    public static final RGB MINTCREAM = new RGB(245, 255, 250);
    public static final RGB AZURE = new RGB(240, 255, 255);
    public static final RGB ALICEBLUE = new RGB(240, 248, 255);
    public static final RGB GHOSTWHITE = new RGB(248, 248, 255);
    public static final RGB WHITESMOKE = new RGB(245, 245, 245);
    public static final RGB SEASHELL = new RGB(255, 245, 238);
    public static final RGB BEIGE = new RGB(245, 245, 220);
    public static final RGB OLDLACE = new RGB(253, 245, 230);
    public static final RGB FLORALWHITE = new RGB(255, 250, 240);
    public static final RGB IVORY = new RGB(255, 255, 240);
    public static final RGB ANTIQUEWHITE = new RGB(250, 235, 215);
    public static final RGB LINEN = new RGB(250, 240, 230);
    public static final RGB LAVENDERBLUSH = new RGB(255, 240, 245);
    public static final RGB MISTYROSE = new RGB(255, 228, 225);
    public static final RGB GAINSBORO = new RGB(220, 220, 220);
    public static final RGB LIGHTGRAY = new RGB(211, 211, 211);
    public static final RGB SILVER = new RGB(192, 192, 192);
    public static final RGB DARKGRAY = new RGB(169, 169, 169);
    public static final RGB GRAY = new RGB(128, 128, 128);
    public static final RGB DIMGRAY = new RGB(105, 105, 105);
    public static final RGB LIGHTSLATEGRAY = new RGB(119, 136, 153);
    public static final RGB SLATEGRAY = new RGB(112, 128, 144);
    public static final RGB DARKSLATEGRAY = new RGB(47, 79, 79);
    public static final RGB BLACK = new RGB(0, 0, 0);

    /**
     * The red component.
     */
    public int red;

    /**
     * The green component.
     */
    public int green;

    /**
     * The blue component.
     */
    public int blue;

    /**
     * The name.
     */
    public String name;

    /**
     * Cache filled by asColor at its first call from the channel values then present, and returned
     * unchanged afterwards.
     */
    private Color color;

    /**
     * Constructs a RGB with the specified red, green, and blue values. Illegal values for red, green, or blue are
     * replaced with their nearest legal value.
     * 
     * @param red a value between 0 and 255,
     * @param green a value between 0 and 255,
     * @param blue a value between 0 and 255
     */
    public RGB(int red, int green, int blue) {
        // Clamping happens in setRGB, e.g. (300, -5, 128) becomes (255, 0, 128); the name stays
        // null.
        setRGB(red, green, blue);
    }

    /**
     * Used by the COLORS table; the name is stored as given and is what the String constructor
     * compares the upper-cased input against.
     */
    public RGB(String n, int red, int green, int blue) {
        this.name = n;
        setRGB(red, green, blue);
    }

    /**
     * Konstruktor für einen String im Format "r, g, b" oder einen Farbnamen
     * 
     * @param color
     */
    public RGB(String color) {
        // A null argument gives no parts, which skips the name lookup and makes every parse below
        // fail, so the result is black.
        String[] parts = color != null ? color.split(",") : new String[0];
        // Only input without a comma is tried as a name. The text is upper-cased but not trimmed,
        // so "red" matches RED while " red" falls through to parsing.
        if (parts.length == 1) {
            for (final RGB r : COLORS) {
                if (r.name.equals(parts[0].toUpperCase())) {
                    // Copies channels only; the matched entry's name is not kept on this instance.
                    setRGB(r.red, r.green, r.blue);
                    return;
                }
            }
        }
        // Reached for "r, g, b" text and for single words that match no table name.
        final int[] triple = new int[3];
        for (int i = 0; i < 3; i++) {
            try {
                // Each part is trimmed before parsing, so "255, 0,128" works. A missing part
                // raises ArrayIndexOutOfBoundsException and a non-number raises
                // NumberFormatException; both are caught and that channel becomes 0, e.g. "10, 20"
                // gives (10, 20, 0). Parts beyond the third are ignored.
                triple[i] = Integer.parseInt(parts[i].trim());
            } catch (final Exception e) {
                triple[i] = 0;
            }
        }
        // Parsed values still go through clamping, so "300, 0, 0" yields (255, 0, 0).
        setRGB(triple[0], triple[1], triple[2]);
    }

    /**
     * Builds the color from hue in degrees and from saturation and brightness in 0..1, the same
     * scales getHSB returns. Out-of-range inputs are clamped first, and the name stays null.
     */
    public RGB(float hue, float saturation, float brightness) {
        // Ensure hue expressed in degrees is within bounds.
        if (hue < 0) {
            hue = 0f;
        }
        if (hue > 360) {
            hue = 360f;
        }

        // Ensure saturation is within bounds.
        if (saturation < 0) {
            saturation = 0f;
        }
        if (saturation > 1) {
            saturation = 1f;
        }

        // Ensure brightness is within bounds.
        if (brightness < 0) {
            brightness = 0f;
        }
        if (brightness > 1) {
            brightness = 1f;
        }

        float b, g, r;

        // With zero saturation hue has no effect and all three channels equal brightness, e.g.
        // brightness 0.5 gives (128, 128, 128).
        if (saturation == 0) {
            // a special-case for gray colors
            b = brightness;
            g = brightness;
            r = brightness;
        } else {
            // A hue of 360 is the same direction as 0. Mapping it back keeps part below 6 after
            // the division, so the switch only sees 0 to 5.
            if (hue == 360) {
                hue = 0f;
            }

            // Move into range 0<=hue_<6
            hue = hue / 60f;

            // What part of the spectrum hue is in...
            final int part = (int) hue;
            // the proportion of this part in the overall hue amount.
            final float proportion = hue - part;

            // Precompute some common values of p, q, t to save time as they
            // don't change within the nested switch statement.
            final float p = brightness * (1f - saturation);
            // As proportion grows, q falls from brightness toward p and t rises from p toward
            // brightness. Together with p they supply the falling, rising and minimum channel of
            // each 60-degree sector.
            final float q = brightness * (1f - saturation * proportion);
            final float t = brightness * (1f - saturation * (1f - proportion));

            // Example: hue 30, saturation 1 and brightness 1 give part 0 and proportion 0.5, so p
            // = 0 and t = 0.5. The first case then sets r = 1, g = 0.5 and b = 0, which rounds to
            // (255, 128, 0).
            switch (part) {
            case 0:
                r = brightness;
                g = t;
                b = p;
                break;
            case 1:
                r = q;
                g = brightness;
                b = p;
                break;
            case 2:
                r = p;
                g = brightness;
                b = t;
                break;
            case 3:
                r = p;
                g = q;
                b = brightness;
                break;
            case 4:
                r = t;
                g = p;
                b = brightness;
                break;
            // Only part 5 reaches here, covering hues from 300 up to below 360.
            default:
                // These two values are all that are left ...
                r = brightness;
                g = p;
                b = q;
                break;
            }
        }

        // Adding 0.5 before the int cast rounds to nearest, e.g. 0.5 * 255 = 127.5 becomes 128.
        // The channels are written directly rather than through setRGB, and the clamped inputs
        // keep r, g and b within 0..1, so each result stays within 0..255.
        red = (int) ((r * 255) + 0.5);
        green = (int) ((g * 255) + 0.5);
        blue = (int) ((b * 255) + 0.5);
    }

    public Color asColor() {
        // The first call builds the JavaFX Color from the channels scaled to 0..1 with full
        // opacity, and later calls return that same object.
        if(color == null) {
            color = new Color(red / 255d, green/ 255d, blue / 255d, 1);
        }
        return color;
    }

    /**
     * Copies the three channels into a new unnamed instance; the name and the cached Color are not
     * carried over.
     */
    public RGB getCopy() {
        return new RGB(red, green, blue);
    }

    /**
     * Formats as "r, g, b", the comma-separated shape the String constructor parses.
     */
    public String getColorString() {
        return red + ", " + green + ", " + blue;
    }

    public String getColorStringForSave() {
        // Black is written as empty text instead of "0, 0, 0"; every other color uses the same
        // format as getColorString.
        if (red == 0 && green == 0 && blue == 0) {
            return "";
        }
        return red + ", " + green + ", " + blue;
    }

    /**
     * Gets the Hue,Sat,Brightness of this color.
     * 
     * @return a 3fold array for RGB
     */
    public float[] getHSB() {

        // Channels are scaled to 0..1, so the returned saturation and brightness share the scale
        // the HSB constructor accepts, while hue comes out in degrees.
        final float r = red / 255f;
        final float g = green / 255f;
        final float b = blue / 255f;
        float h, s, v;

        float min, max;

        max = Math.max(Math.max(r, g), b);

        min = Math.min(Math.min(r, g), b);

        float delta;

        v = max; // this is the value

        delta = max - min;

        if (max == 0) {
            // needs to be done here to avoid a division by zero
            s = 0f; // also achromatic
        } else {
            // Equal to delta over max; for example (255, 128, 0) gives (1 - 0) / 1 = 1.
            s = (max - min) / max; // saturation
        }

        // Grays have no hue, so 0 is returned for them together with zero saturation.
        if (delta == 0) {
            h = 0f;
        } else {
            // The channel holding the maximum picks the sector base, red 0, green 2 and blue 4 in
            // units of 60 degrees. The offset within the sector is the difference of the other two
            // channels over delta.
            if (r == max) {
                h = (g - b) / delta;
            } else if (g == max) {
                h = 2 + ((b - r) / delta);
            } else {
                h = 4 + ((r - g) / delta);
            }

            // Example: for (255, 128, 0) red is the max and h = (0.502 - 0) / 1 = 0.502, which
            // times 60 gives about 30.1 degrees.
            h = h * 60f;

            // Only the red branch can go negative, when blue exceeds green. For example, (255, 0,
            // 128) yields about -30.1, which is shifted to 329.9.
            if (h < 0) {
                h += 360f;
            }
        }

        // The order is hue, saturation, brightness, matching the HSB constructor's parameters.
        return new float[] { h, s, v };
    }

    /**
     * Averages the largest and smallest channel and scales by 512. Results run from 0 for black to
     * 510/512, about 0.996, for white; e.g. (255, 128, 0) gives 255/512, about 0.498.
     */
    public double getLuminance() {
        final int min = Math.min(red, Math.min(green, blue));
        final int max = Math.max(red, Math.max(green, blue));
        // The 1.0 factor makes the sum floating-point so the division keeps its fraction.
        return (1.0 * min + max) / 512;
    }

    /**
     * Clamps each channel into 0..255 before storing, the range the integer constructors rely on.
     * The name and the cached color are left untouched.
     */
    private void setRGB(int red, int green, int blue) {
        if (red > 255) {
            red = 255;
        }
        if (red < 0) {
            red = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (green < 0) {
            green = 0;
        }
        if (blue > 255) {
            blue = 255;
        }
        if (blue < 0) {
            blue = 0;
        }
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public RGB smartChange() {
        // Uses a fixed step of 50 per channel.
        return change(50);
    }

    /**
     * tries to change this color in a smart manner. Decides if the color is dark or bright and returns brighter or
     * darker correspondingly
     * 
     * @param f between 0 and 255, 0 will not change anything at all
     * @return
     */
    public RGB change(int f) {
        // The sign of f is dropped, so change(-50) acts like change(50).
        f = Math.abs(f);
        // Each channel moves independently: above 125 it drops by f, otherwise it rises by f. With
        // f = 50, (200, 100, 30) becomes (150, 150, 80).
        final int r = red > 125 ? red - f : red + f;
        final int g = green > 125 ? green - f : green + f;
        final int b = blue > 125 ? blue - f : blue + f;

        // The constructor clamps any overshoot, e.g. red 100 with f = 300 gives 400, stored as
        // 255. A new unnamed instance is returned and this one is unchanged.
        return new RGB(r, g, b);
    }

    @Override
    public boolean equals(Object object) {
        // Only the channels are compared. Names and the cached Color are ignored, so AQUA and CYAN
        // are equal.
        if (object == this) {
            return true;
        }
        if (!(object instanceof RGB)) {
            return false;
        }
        final RGB rgb = (RGB) object;
        if (rgb.red == red && rgb.green == green && rgb.blue == blue) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Packs blue into bits 16..23, green into 8..15 and red into 0..7, so with channels in
        // 0..255 each color has its own value. For example, (1, 2, 3) gives 3 * 65536 + 2 * 256 +
        // 1 = 197121. Like equals, it looks only at the channels.
        return (blue << 16) | (green << 8) | red;
    }

    /**
     * Returns a string representation of the RGB in the form css can deal with, such as "rgb(155, 155, 155)'
     * 
     * @return
     */
    @Override
    public String toString() {
        // The wrapped rgb(...) form is for CSS; the String constructor reads the plain "r, g, b"
        // form that getColorString produces.
        return "rgb(" + red + ", " + green + ", " + blue + ")";
    }
}
