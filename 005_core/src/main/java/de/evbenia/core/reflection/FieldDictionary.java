package de.evbenia.core.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the fields of classes by name, including inherited and non-public ones, and keeps them
 * per class.
 */
public class FieldDictionary {

	/** fields per class, by name; a field hides equally named fields of super classes */
	private final Map<Class<?>, Map<String, Field>> fields = new HashMap<>();

	/**
	 * Returns the field of the given name. Static fields are included.
	 *
	 * @param cls the class to search, including its super classes
	 * @param name the field name
	 * @param definedIn the class declaring the field, or null for the nearest one
	 * @return the field, made accessible where the module system allows it, or null if there is none
	 */
	public Field field(Class<?> cls, String name, Class<?> definedIn) {
		if (definedIn != null) {
			final Field field = definedIn.isAssignableFrom(cls) ? fieldsOf(definedIn).get(name) : null;
			return field != null && field.getDeclaringClass() == definedIn ? field : null;
		}
		return fieldsOf(cls).get(name);
	}

	private synchronized Map<String, Field> fieldsOf(Class<?> cls) {
		Map<String, Field> map = fields.get(cls);
		if (map == null) {
			map = new HashMap<>();
			if (cls.getSuperclass() != null) {
				map.putAll(fieldsOf(cls.getSuperclass()));
			}
			for (final Field field : cls.getDeclaredFields()) {
				if (field.isSynthetic()) {
					continue;
				}
				if (!Modifier.isPublic(field.getModifiers()) || !Modifier.isPublic(cls.getModifiers())) {
					field.trySetAccessible();
				}
				map.put(field.getName(), field);
			}
			fields.put(cls, map);
		}
		return map;
	}
}
