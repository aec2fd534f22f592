package de.evbenia.core.ui.fx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Sets bean properties by name, the way FXML does it for attributes.
 */
public class BeanAdapter {

	/**
	 * Sets a static property like "GridPane.columnIndex" on the given target, as FXML does for
	 * an attribute <code>GridPane.columnIndex="1"</code>: the static method
	 * <code>sourceType.setColumnIndex(target, value)</code> is invoked, with the value converted
	 * to the setter's value type.
	 * @param target The object that receives the property, e.g. a node.
	 * @param sourceType The class defining the static property, e.g. GridPane.
	 * @param key The property name, e.g. "columnIndex".
	 * @param value The value, usually the attribute text.
	 */
	public static void put(Object target, Class<?> sourceType, String key, Object value) {
		String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
		for (Method method : sourceType.getMethods()) {
			if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())
					|| method.getParameterCount() != 2 || !method.getParameterTypes()[0].isInstance(target))
				continue;
			try {
				method.invoke(null, target, coerce(value, method.getParameterTypes()[1]));
				return;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			}
		}
		throw new IllegalArgumentException("Static property \"" + key + "\" of " + sourceType.getName() + " does not exist or is read-only.");
	}

	/**
	 * Converts the value to the given type: numbers, booleans and characters from their text,
	 * enum constants by name, and other types by a static <code>valueOf(String)</code>.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object coerce(Object value, Class<?> type) {
		if (value == null || type.isInstance(value))
			return value;
		String text = value.toString();
		if (type == String.class)
			return text;
		if (type == Boolean.class || type == boolean.class)
			return Boolean.valueOf(text);
		if (type == Character.class || type == char.class)
			return text.charAt(0);
		if (type == Byte.class || type == byte.class)
			return Byte.valueOf(text);
		if (type == Short.class || type == short.class)
			return Short.valueOf(text);
		if (type == Integer.class || type == int.class)
			return Integer.valueOf(text);
		if (type == Long.class || type == long.class)
			return Long.valueOf(text);
		if (type == Float.class || type == float.class)
			return Float.valueOf(text);
		if (type == Double.class || type == double.class || type == Number.class)
			return Double.valueOf(text);
		if (type.isEnum())
			return Enum.valueOf((Class<Enum>) type, text);
		try {
			Method valueOf = type.getMethod("valueOf", String.class);
			if (Modifier.isStatic(valueOf.getModifiers()))
				return valueOf.invoke(null, text);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot convert \"" + text + "\" to " + type.getName(), e);
		}
		throw new IllegalArgumentException("Cannot convert \"" + text + "\" to " + type.getName());
	}
}
