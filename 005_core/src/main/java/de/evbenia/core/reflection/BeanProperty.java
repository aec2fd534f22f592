package de.evbenia.core.reflection;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * A bean property given by its public getter (getXxx or isXxx) and/or setter (setXxx).
 */
public class BeanProperty {

	private final String name;
	private final Method getter;
	private final Method setter;

	public BeanProperty(String name, Method getter, Method setter) {
		this.name = name;
		this.getter = getter;
		this.setter = setter;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the generic return type of the getter, or else the parameter type of the setter
	 */
	public Type getType() {
		return getter != null ? getter.getGenericReturnType() : setter.getGenericParameterTypes()[0];
	}

	/**
	 * Reads the property through its getter.
	 *
	 * @throws IllegalStateException if there is no getter
	 * @throws Exception thrown by the invocation
	 */
	public Object get(Object object) throws Exception {
		if (getter == null) {
			throw new IllegalStateException("Property " + name + " is not readable");
		}
		return getter.invoke(object);
	}

	/**
	 * Writes the property through its setter.
	 *
	 * @throws IllegalStateException if there is no setter
	 * @throws Exception thrown by the invocation
	 */
	public void set(Object object, Object value) throws Exception {
		if (setter == null) {
			throw new IllegalStateException("Property " + name + " is not writable");
		}
		setter.invoke(object, value);
	}
}
