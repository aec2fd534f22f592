/*
 * Holds one parsed XML attribute value, tied either to an AttributeDefinition or only to its raw
 * key.
 */
package de.evbenia.core.xml;

public class Attribute {

    AttributeDefinition def;

    String key;

    public final String value;

    public Attribute(AttributeDefinition def, String value) {
        this.def = def;
        this.value = value;
    }

    public Attribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Only an attribute built from a definition can write into a field; one built from a bare key
     * does nothing.
     */
    public void fillFieldValue(Object objectValue) {
        if (def != null) {
            def.fillFieldValue(objectValue, this.value);
        }
    }

    /**
     * A null value never matches, even when other is null.
     */
    public boolean isValue(Object other) {
        if(value != null && value.equals(other)) {
            return true;
        }
        return false;
    }

    

    

}
