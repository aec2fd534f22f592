/*
 * Gives the XMLAttrComparator ordering fixed ranks: red, green, blue and opacity get 0 to 3, and
 * every other key gets 4.
 */
package de.evbenia.core.ui.fx.glue;

import java.util.Map;

/**
 * Special XMLAttrComparator which orders color attributes.
 */
class XMLColorAttrComparator extends XMLAttrComparator {
    @Override
    protected int getAttrOrderIndex(Map.Entry<String, String> attr) {
        assert(attr != null);
        switch(attr.getKey()) {
            case "red": return 0;
            case "green": return 1;
            case "blue": return 2;
            case "opacity": return 3;
            default: return 4;
        }
    }
}
