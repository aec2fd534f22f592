package de.evbenia.core.ui.fx.glue;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the attributes of an element when it is written: name space declarations first, then
 * the fx:id, then all other attributes. Attributes with the same order index keep their order.
 */
class XMLAttrComparator implements Comparator<Map.Entry<String, String>> {

    @Override
    public int compare(Map.Entry<String, String> attr1, Map.Entry<String, String> attr2) {
        return Integer.compare(getAttrOrderIndex(attr1), getAttrOrderIndex(attr2));
    }

    /**
     * @return The position group of the given attribute; lower groups are written first.
     */
    protected int getAttrOrderIndex(Map.Entry<String, String> attr) {
        assert(attr != null);
        String key = attr.getKey();
        if (key.equals("xmlns") || key.startsWith("xmlns:"))
            return 0;
        if (key.equals("fx:id"))
            return 1;
        return 2;
    }
}
