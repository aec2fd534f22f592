/*
 * Maps one named XML attribute to a field of an object. toXML reads the field, or takes the value
 * itself, and writes ` name="text"` with XML escaping, optionally swapping the value for a label
 * from a value table. loadAttribute and create turn parsed text back into unescaped Attribute
 * objects.
 */
package de.evbenia.core.xml;

import de.evbenia.core.reflection.ReflectionHelper;
import de.evbenia.core.utils.KeyValuePair;

import java.util.ArrayList;

public class AttributeDefinition extends XMLElementDefinition {

	public final String name;

	private StringBuilder sb;

	public AttributeDefinition(String name, String fieldName) {
		this.name = name;
		this.field = fieldName;
	}

	/**
	 * values alternates object and label, so {1, "One", 2, "Two"} gives the pairs One→1 and Two→2;
	 * i advances twice per pass.
	 */
	public AttributeDefinition(String name, String fieldName, Object[] values) {
		this.name = name;
		this.field = fieldName;
		this.values = new ArrayList<>();
		for (int i = 0; i < values.length; i++) {
			Object key = values[i++];
			String text = values[i].toString();
			this.values.add(new KeyValuePair(text, key));
		}

	}

	public String toXML(Object object) {
	    // A null or primitive-type argument is used as the value itself; any other object has the
	    // field read from it.
	    Object value = !(object != null && !isPrimitiveType(object.getClass())) ? object : ReflectionHelper.getValue(field, object);
	    if (value == null) {
	        return "";
	    }
	    String text = valueToString(value, object);
	    text = writeValue(text != null ? text : value);
	    // Empty text, or a value equal to the default, means the attribute is left out entirely.
	    if ((text != null && "".equals(text.trim())) || value.equals(defaultValue)) {
	        return "";
	    }
	    sb = new StringBuilder(new StringBuilder(" ").append(name).append("=\"").toString());
	    // With a value table, the label whose object equals the value is written; a value with no
	    // label omits the attribute.
	    if (values != null) {
	        String key = null;
	        for (KeyValuePair<Object> kvp : values) {
	            if (kvp.value.equals(value)) {
	                key = kvp.key;
	                break;
	            }
	        }
	        if(key == null) {
	            return "";
	        }
	        text = key;
	    }
	    sb.append(text);
	    sb.append("\"");
	    return sb.toString();
	}
	


    /**
     * False and zero become empty strings, so toXML drops them; every other value is escaped
     * character by character, and characters that throw are skipped.
     */
    public static String writeValue(Object value) {
        if (Boolean.class.isAssignableFrom(value.getClass())) {
            return ((Boolean) value).booleanValue() ? "true" : "";
        } 
        if (Integer.class.isAssignableFrom(value.getClass())) {
            return ((Integer) value).intValue() != 0 ? value.toString() : "";
        }
        String text = value.toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
           try {
            sb.append(XMLEncrypter.escapeChar(text.charAt(i)));
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
        }
        }
        return sb.toString();
    }

    /**
     * Returning null makes toXML fall back to writeValue on the raw value.
     */
    protected String valueToString(Object value, Object object) {
        return null;
    }

    /**
     * Returns null when the key names a different attribute, so callers can test each definition
     * in turn.
     */
    public Attribute loadAttribute(String key, String value) {
        if (name.equals(key)) {
            return new Attribute(this, XMLEncrypter
                    .unEscape(value));
        }
        return null;
    }

    public static Attribute create(String key, String value) {
        return new Attribute(key, XMLEncrypter.unEscape(value));
    }



}
