package de.evbenia.core.xml;

import de.evbenia.core.reflection.ReflectionHelper;
import de.evbenia.core.utils.KeyValuePair;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A definition of a value that can obtain certain XML attributes, encrypt/unencrypt values,
 * and compose a XML tag.
 */
public class XMLElementDefinition
{
	/**The true value in XML storage*/
	public static final String TRUE = "true";
	/**The definition of possible values of this definition, may be null*/
	protected List<KeyValuePair<Object>> values;
	/**
	 * the name of the field that corresponds to this XMLElementDefinition
	 * of null, if not used
	 */
	protected String field;	
	/**
	 * The element to use if no corresponding value is set, may be null
	 */
	public Object defaultValue;
	
	/**
	 * Check for primitive types or its wrappers.
	 *
	 * @param type the type to check
	 * @return true, if type is one of the primitive types or its wrappers
	 */
	public static boolean isPrimitiveType(Type type)
	{
		// The check asks whether the type could hold a primitive or wrapper, so String and
		// supertypes such as Object, Number or Serializable count too. A generic type that is not
		// a Class never does.
		if (!type.equals(String.class) && (!(type instanceof Class) || 
				(!((Class<?>)type).isAssignableFrom(boolean.class) && !((Class<?>)type).isAssignableFrom(Boolean.class) &&
						!((Class<?>)type).isAssignableFrom(int.class) && !((Class<?>)type).isAssignableFrom(Integer.class) &&
						!((Class<?>)type).isAssignableFrom(short.class) && !((Class<?>)type).isAssignableFrom(Short.class) &&
						!((Class<?>)type).isAssignableFrom(long.class) && !((Class<?>)type).isAssignableFrom(Long.class) &&
						!((Class<?>)type).isAssignableFrom(float.class) && !((Class<?>)type).isAssignableFrom(Float.class) &&
						!((Class<?>)type).isAssignableFrom(double.class) && !((Class<?>)type).isAssignableFrom(Double.class) &&
						!((Class<?>)type).isAssignableFrom(byte.class) && !((Class<?>)type).isAssignableFrom(Byte.class))))
			return false;
		return true;
	}
	
	/**
	 * Fill the corresponding field (if set) within the given object.
	 * The String value passed will be adapted to the field type.
	 * 
	 * @param element the instance to set the value in
	 * @param txt the new value for the field
	 */
	public void fillFieldValue(Object element, String txt)
	{
		Object value = mapValue(txt);
		Type type = ReflectionHelper.getReturnType(field, element);
		// A missing or non-Class field type leaves the element unchanged.
		if (type == null || !(type instanceof Class))
			return;
		// A mapped value that is not a String is set as it is; only Strings are converted to the
		// field type.
		String text = value instanceof String ? (String)value : null;
		// The default applies only when the mapped value is null.
		if (value == null && this.defaultValue != null)
			value = this.defaultValue;
		else if(text != null)
			value = adaptText(type, text);
		ReflectionHelper.setValue(field, element, value);
	}
	
	/**
	 * Adapt a text (given as String) to a given Type, i.e. convert to an Integer
	 * if the type is Integer or similar.
	 * 
	 * @param type the Type to adapt the text to
	 * @param text the object as a String
	 * @return the adapted object
	 */
	public static Object adaptText(Type type, String text)
	{
        // Any non-null type must be a Class. A boolean becomes true only for "true" in any letter
        // case, and unparsable numbers or an empty char become 0.
        if(type == null) return text;
		Object value;
		if ((((Class<?>)type).isAssignableFrom(boolean.class) || ((Class<?>)type).isAssignableFrom(Boolean.class)) &&
				XMLElementDefinition.TRUE.equals(text.toLowerCase()))
			value = true;
		else if (type == boolean.class || type == Boolean.class)
			value = false;
		else if ("char".equals(type.toString()))
		{
			try
			{
				value = text.charAt(0);
			}
			catch(Exception e) {value = (char)0;}
		}
		else if (((Class<?>)type).isAssignableFrom(int.class) || ((Class<?>)type).isAssignableFrom(Integer.class))
		{
            try
			{
            	value = Integer.parseInt(text);
			}
			catch(NumberFormatException e) {value = 0;}
		}
		else if (((Class<?>)type).isAssignableFrom(short.class) || ((Class<?>)type).isAssignableFrom(Short.class))
		{
			try
			{
				value = Short.parseShort(text);
			}
			catch(NumberFormatException e) {value = (short)0;}
		}
		else if (((Class<?>)type).isAssignableFrom(long.class) || ((Class<?>)type).isAssignableFrom(Long.class))
		{
			try
			{
				value = Long.parseLong(text);
			}
			catch(NumberFormatException e) {value = 0L;}
		}
		else if (((Class<?>)type).isAssignableFrom(float.class) || ((Class<?>)type).isAssignableFrom(Float.class))
		{
			try
			{
				value = Float.parseFloat(text);
			}
			catch(NumberFormatException e) {value = 0f;}
		}
		else if (((Class<?>)type).isAssignableFrom(double.class) || ((Class<?>)type).isAssignableFrom(Double.class))
		{
			try
			{
				value = Double.parseDouble(text);
			}
			catch(NumberFormatException e) {value = 0d;}
		}
		else if (((Class<?>)type).isAssignableFrom(byte.class) || ((Class<?>)type).isAssignableFrom(Byte.class))
		{
			try
			{
				value = Byte.parseByte(text);
			}
			catch(NumberFormatException e) {value = (byte)0;}
		}
		else
			value = text;
		return value;
	}

	/**
	 * Map the value with respect to the possible values of this definition.
	 * 
	 * @param key the key to map
	 * @return the value (if not found for some reason, the key itself is returned)
	 */
	protected Object mapValue(String key)
	{
		// The first pair with an equal key wins. Without values, or with no match, the key itself
		// is returned.
		if(this.values != null)
			for (KeyValuePair<Object> pair : this.values)
				if(pair.key.equals(key))
					return pair.value;
		return key;
	}
}
