package de.evbenia.core.reflection;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the bean properties of classes by name and keeps them per class.
 */
public class PropertyDictionary {

	/** properties per class, by name; null values mark names without property */
	private final Map<Class<?>, Map<String, BeanProperty>> properties = new HashMap<>();

	/**
	 * Returns the bean property of the given name: "name" is read by a public getName() (or isName()
	 * for boolean) and written by a public setName(value).
	 *
	 * @param cls the class to search
	 * @param name the property name
	 * @return the property, or null if the class has neither getter nor setter for it
	 */
	public synchronized BeanProperty property(Class<?> cls, String name) {
		Map<String, BeanProperty> map = properties.get(cls);
		if (map == null) {
			properties.put(cls, map = new HashMap<>());
		}
		if (map.containsKey(name)) {
			return map.get(name);
		}
		final BeanProperty property = find(cls, name);
		map.put(name, property);
		return property;
	}

	private static BeanProperty find(Class<?> cls, String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		final String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method getter = null;
		Method setter = null;
		for (final Method method : cls.getMethods()) {
			if (Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			final String methodName = method.getName();
			if (method.getParameterCount() == 0 && method.getReturnType() != void.class) {
				if (methodName.equals("get" + suffix)
						|| methodName.equals("is" + suffix) && method.getReturnType() == boolean.class) {
					getter = method;
				}
			}
		}
		for (final Method method : cls.getMethods()) {
			if (!Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
					&& method.getName().equals("set" + suffix)) {
				// With a getter the setter must take the getter's type.
				if (getter == null || method.getParameterTypes()[0] == getter.getReturnType()) {
					setter = method;
					break;
				}
			}
		}
		if (getter == null && setter == null) {
			return null;
		}
		return new BeanProperty(name, getter, setter);
	}
}
