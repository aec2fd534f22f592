package de.evbenia.core.reflection;

import de.evbenia.core.logging.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This class is a helper which provides some static methods which are based on reflection.
 * <p>
 * These functions go through chains of getters, bean properties and fields of objects
 * to get/set certain values.
 */
public class ReflectionHelper {
    /** Maintains a map of all fields */
    protected FieldDictionary fieldDictionary = new FieldDictionary();
    /** Maintains a map of all bean properties */
    protected PropertyDictionary propertyDictionary = new PropertyDictionary();

    /** The default instance through which this class can be called. */
    private static ReflectionHelper singleton = new ReflectionHelper();

    /**
     * Only used through the static methods, which share the single instance.
     */
    private ReflectionHelper() {
        // empty
    }

    private static Class<?> getClass(final Object object) {
        if (object == null)
            return null;
        // A Class argument is inspected as that class, so types can stand in for instances.
        return (object instanceof Class<?>) ? (Class<?>) object : object.getClass();
    }

    // Methods added for getGenericReturnType ---------------------------------------------------------------------------------------

    /**
     * Returns the type of an plain attribute or the result of a getter with chain support.
     *
     * @param property dot separated chain of features e.g.: attribute.attribute.getter...
     *                 Only public Objects are allowed.
     * @param object   instance of the object to investigate
     * @return type of the value
     */
    public static java.lang.reflect.Type getReturnType(String property, Object object) {
        if (property == null)
            return null;
        // pos1 stays 0 because the consumed part is cut off: "a.b.c" resolves "a", then "b" on its
        // type, then "c". Any unresolved segment returns null.
        int pos1 = 0, pos2;
        Object result, next = object;
        do {
            pos2 = property.indexOf('.');
            String singleName;
            if (pos2 >= 0) {
                singleName = property.substring(pos1, pos2);
                property = property.substring(pos2 + 1);
            } else
                singleName = property;
            // Each step's Type becomes the next object; getClass takes a Class as the class
            // itself.
            result = getDotPartitionedReturnType(singleName, next);
            if (result == null)
                return null;
            next = result;
        } while (pos2 >= 0);
        return (java.lang.reflect.Type) result;
    }

    private static Object getDotPartitionedReturnType(final String property, final Object object) {
        Class<?> clazz = getClass(object);
        if (clazz == null)
            return null;

        // methods through getter
        java.lang.reflect.Type type = null;
        Method method = singleton.getMethod(property, clazz, null);
        if (method != null) {
            type = method.getGenericReturnType();
        }

        if (type == null) {
            BeanProperty prop = singleton.getProperty(property, clazz);
            if (prop != null)
                type = prop.getType();
            else {

                // attribute
                Field field = singleton.getField(property, clazz);
                if (field != null)
                    type = field.getGenericType();
            }
        }

        // maps return their value type, collections their element type
        if (type instanceof java.lang.reflect.ParameterizedType) {
            java.lang.reflect.Type[] types = ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments();
            type = ((java.lang.reflect.ParameterizedType) type).getRawType();
            // Maps yield their value type, collections their element type, other generic types
            // their raw class, arrays their component type: Map<String, Integer> gives Integer,
            // List<Foo> gives Foo.
            if (type instanceof Class<?> && Map.class.isAssignableFrom((Class<?>) type))
                return types[1];
            if (Collection.class.isAssignableFrom((Class<?>) type))
                return types[0];

            return type;
        }
        if (type instanceof Class<?>) {
            if (((Class<?>) type).isArray())
                return ((Class<?>) type).getComponentType();
        }
        return type;
    }

    /**
     * Returns the types of an parameterized attribute or the result of a getter.
     *
     * @param property name of the getter, bean property or attribute to investigate
     * @param object   instance of the object to investigate
     * @return array of types of the parameterized return type or null
     */
    public static java.lang.reflect.Type[] getParameterizedTypes(final String property, final Object object) {
        Class<?> clazz = getClass(object);
        if (clazz == null)
            return null;

        // methods through getter
        java.lang.reflect.Type type = null;
        Method method = singleton.getMethod(property, clazz, null);
        if (method != null) {
            type = method.getGenericReturnType();
        } else {
            BeanProperty prop = singleton.getProperty(property, clazz);
            if (prop != null)
                type = prop.getType();
            else {
                // attribute
                Field field = singleton.getField(property, clazz);
                if (field != null)
                    type = field.getGenericType();
            }
        }

        if (type instanceof java.lang.reflect.ParameterizedType) {
            // Gives the actual type arguments, e.g. [String, Integer] for Map<String, Integer>;
            // non-generic or unresolved features give null. No chain support.
            return ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments();
        }
        return null;
    }

    /**
     * Returns the generic type of the result of a getter or of an attribute.
     *
     * @param property name of the getter or attribute to investigate
     * @param object   instance of the object to investigate
     * @return type or null
     */
    public static java.lang.reflect.Type getListElementType(final String property, final Object object) {
        Class<?> clazz = getClass(object);
        if (clazz == null)
            return null;

        // methods through getter
        Method method = singleton.getMethod(property, clazz, null);
        if (method != null)
            return method.getGenericReturnType();

        // attribute
        Field field = singleton.getField(property, clazz);
        if (field != null)
            return field.getGenericType();

        return null;
    }

    // Methods added for getter invocation ---------------------------------------------------------------------------------------

    /**
     * Returns the value of an plain attribute or the result of a getter with chain support.
     *
     * @param property dot separated chain of features e.g.: attribute.attribute.getter...
     *                 Only public Objects are allowed.
     * @param object   instance of the object to investigate
     * @return a value
     */
    public static Object getValue(String property, Object object) {
        // "this" returns the object only as the whole chain, not as a segment. The property must
        // not be null.
        if ("this".equals(property))
            return object;

        int pos1 = 0, pos2;
        Object result, next = object;
        do {
            pos2 = property.indexOf('.');
            String singleName;
            if (pos2 >= 0) {
                singleName = property.substring(pos1, pos2);
                property = property.substring(pos2 + 1);
            } else
                singleName = property;
            result = getDotPartitionedValue(singleName, next);
            // A missing feature or null value at any step ends the chain with null.
            if (result == null)
                return null;
            next = result;
        } while (pos2 >= 0);
        return result;
    }

    private static Object getDotPartitionedValue(final String property, final Object object) {
        // check for [n] and cut it off the name
        int pos1 = property.indexOf('[');
        String index = null;
        String singleName = property;
        if (pos1 > 0) {
            int pos2 = property.indexOf(']');
            if (pos2 > pos1) {
                index = property.substring(pos1 + 1, pos2);
                singleName = property.substring(0, pos1);
            }
        }

        Object result;
        // On a collection the feature is read from every element; null results are dropped and
        // collection results flattened one level. One result is returned alone, otherwise a
        // possibly empty list, e.g. elements with children [x] and [y, z] give [x, y, z].
        if (object instanceof Collection<?>) {
            List<Object> results = new ArrayList<>();
            for (Object collObject : (Collection<?>) object) {
                result = getIndexedValue(collObject, singleName, index);
                if (result != null) {
                    if (result instanceof Collection<?>)
                        results.addAll((Collection<?>) result);
                    else
                        results.add(result);
                }
            }
            if (results.size() == 1)
                return results.get(0);
            return results;
        } else
            return getIndexedValue(object, singleName, index);
    }

    private static Object getIndexedValue(final Object object, final String singleName, final String index) {
        Object result = getSingleValue(singleName, object);
        if (index != null) {
            // Maps use the index as a String key. Lists parse it as int: out of range gives null,
            // a non-numeric index throws NumberFormatException. Other values are returned without
            // indexing.
            if (result instanceof Map<?, ?>) {
                return ((Map<?, ?>) result).get(index);
            } else if (result instanceof List<?>) {
                int iindex = new Integer(index);
                Object value = null;
                try {
                    value = ((List<?>) result).get(iindex);
                } catch (IndexOutOfBoundsException e) {
                    // object not existent
                }
                return value;
            }
        }
        return result;
    }

    /**
     * Order is public no-argument method, bean property, field. A null value looks like a missing
     * feature and falls through to the next lookup.
     */
    private static Object getSingleValue(final String cleanedProperty, final Object object) {
        Object result = object;
        result = singleton.getValueByMethod(cleanedProperty, object);

        if (result == null)
            result = singleton.getValueByProperty(cleanedProperty, object);

        // attribute
        if (result == null)
            result = singleton.getValueByField(cleanedProperty, object);

        return result;
    }

    /**
     * Sets the value of an plain attribute or the result of a getter with chain support.
     * Missing intermediate objects are created with their default constructor.
     *
     * @param property dot separated chain of features e.g.: attribute.attribute.getter.itemsInList[0]...
     *                 Only public Objects are allowed. List access is possible.
     * @param object   instance of the object to investigate
     * @param toSet    value to set
     * @return true if the value was set
     */
    public static boolean setValue(String property, Object object, Object toSet) {
        if (object == null)
            return false;
        // Every segment but the last is read; a null one is replaced by a new instance of its
        // declared type via its public no-argument constructor and stored on the parent. A type
        // that is not a plain class or lacks such a constructor returns false.
        int pos1 = 0, pos2;
        Object next = object;
        do {
            pos2 = property.indexOf('.');
            if (pos2 < 0)
                return setDotPartitionedValue(property, next, toSet);
            String singleName = property.substring(pos1, pos2);
            property = property.substring(pos2 + 1);
            Object result = getSingleValue(singleName, next);
            if (result == null) {
                // get type
                Type type = getReturnType(singleName, next);
                try {
                    result = ((Class<?>) type).getConstructor().newInstance();
                    if (!setDotPartitionedValue(singleName, next, result))
                        return false;
                } catch (Exception e) {
                    return false;
                }
            }
            next = result;
        } while (true);
    }

    private static boolean setDotPartitionedValue(final String cleanedProperty, final Object object, final Object toSet) {
        // The method is looked up by the exact name given, with exactly the value's runtime class
        // as parameter type, so one declared with a supertype or primitive does not match.
        if (!singleton.setValueByMethod(cleanedProperty, object, toSet)) {
            if (!singleton.setValueByProperty(cleanedProperty, object, toSet)) {
                // attribute
                if (!singleton.setValueByField(cleanedProperty, object, toSet))
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the method was successful invoked on the given object.
     */
    public static boolean invokeMethod(String methodName, Object object, Class<?> pClass, Object pValue) {
        return invokeMethod(methodName, object, new Class<?>[]{pClass}, new Object[]{pValue});
    }

    /**
     * Returns true if the method was successful invoked on the given object.
     */
    public static boolean invokeMethod(String methodName, Object object, Class<?>[] pClasses, Object[] pValues) {
        Method m = null;
        try {
            // Only public methods with exactly these parameter types match; a null object, missing
            // method or any exception from the call gives false.
            m = object.getClass().getMethod(methodName, pClasses);
        } catch (Exception e1) {
            return false;
        }

        try {
            m.invoke(object, pValues);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Object getValueByMethod(String cleanedProperty, Object object) {
        try {
            // A missing method fails on null; that and any exception thrown by the getter give
            // null.
            return getMethod(cleanedProperty, object.getClass(), null).invoke(object, (Object[]) null);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean setValueByMethod(String cleanedProperty, Object object, Object toSet) {
        try {
            getMethod(cleanedProperty, object.getClass(), toSet).invoke(object, toSet);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Object getValueByProperty(String cleanedProperty, Object object) {
        try {
            return getProperty(cleanedProperty, object.getClass()).get(object);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean setValueByProperty(String cleanedProperty, Object object, Object toSet) {
        try {
            BeanProperty property = getProperty(cleanedProperty, object.getClass());
            property.set(object, toSet);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Object getValueByField(String cleanedProperty, Object object) {
        Field field = null;
        try {
            int bracketStart = cleanedProperty.indexOf('[');
            if (bracketStart >= 0) {
                // "arr[3]" reads element 3 of an array or list field; a bad index is logged and
                // yields null.
                int pos = new Integer(cleanedProperty.substring(bracketStart + 1, cleanedProperty.indexOf(']')));
                Object list = getValueByField(cleanedProperty.substring(0, bracketStart), object);
                if (list instanceof Object[])
                    return ((Object[]) list)[pos];
                else if (list instanceof List)
                    return ((List<?>) list).get(pos);
            }
            field = getField(cleanedProperty, object.getClass());
            if (field != null)
                return field.get(object);
            return null;
        } catch (Exception e) {
            Logger.logInternalError(this, "Problem getting value for field " + cleanedProperty + " on element " + object, e);
            return null;
        }
    }

    private boolean setValueByField(String cleanedProperty, Object object, Object toSet) {
        Field field = null;
        try {
            int bracketStart = cleanedProperty.indexOf('[');
            if (bracketStart >= 0) {
                int pos = new Integer(cleanedProperty.substring(bracketStart + 1, cleanedProperty.indexOf(']')));
                Object list = getValueByField(cleanedProperty.substring(0, bracketStart), object);
                if (list instanceof Object[])
                    ((Object[]) list)[pos] = toSet;
                // Lists are padded with nulls first: size 2 and index 4 add three nulls, then
                // element 4 is set. Arrays are not grown; an index beyond them ends in the
                // fallback below.
                if (list instanceof List) {
                    adaptList((List<?>) list, pos);
                    ((List) list).set(pos, toSet);
                } else if (!(list instanceof Object[]))
                    return false;
            } else {
                field = getField(cleanedProperty, object.getClass());
                field.set(object, toSet);
            }
            return true;
        } catch (Exception e) {
            // fall back to adding to a list or setting a parsed integer
            Object list = getValueByField(cleanedProperty, object);
            if (list instanceof List<?>) {
                try {
                    ((List) list).add(toSet);
                    return true;
                } catch (Exception e1) {
                }
            } else if (list instanceof Integer && field != null)
                try {
                    field.set(object, Integer.parseInt(toSet.toString()));
                    return true;
                } catch (Exception e1) {
                    return false;
                }
            return false;
        }
    }

    private void adaptList(final List<?> list, final int index) {
        // Lists that cannot grow throw here and trigger the caller's fallback.
        for (int i = list.size(); i <= index; i++)
            list.add(null);
    }

    private Method getMethod(final String cleanedProperty, final Class<?> clazz, final Object toSet) {

        try {
            if (toSet == null)
                return clazz.getMethod(cleanedProperty);
            else
                return clazz.getMethod(cleanedProperty, toSet.getClass());
        } catch (Exception e) {
            return null;
        }
    }

    private BeanProperty getProperty(final String cleanedProperty, final Class<?> clazz) {
        try {
            return propertyDictionary.property(clazz, cleanedProperty);
        } catch (Exception e) {
            return null;
        }
    }

    private Field getField(final String cleanedProperty, final Class<?> clazz) {
        try {
            return fieldDictionary.field(clazz, cleanedProperty, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static Object getValueFromSimpleField(final String fName, final Object object) {

        try {
            return singleton.getField(fName, object.getClass()).get(object);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    public static void setValueOfSimpleField(final String fName, final Object object, final Object value) {
        // The field must exist: a null field causes a NullPointerException that propagates, as
        // only argument and access errors are caught.
        Field f = singleton.getField(fName, object.getClass());

        try {
            f.set(object, value);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
