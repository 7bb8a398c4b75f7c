// Part of the stand-in for the Firebase Firestore client (not the real library): converts between
// app objects and stored document values the way the client's class mapper does.
package com.google.firebase.firestore;

import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stored values are null, String, Boolean, Long, Double, Date, List and TreeMap (fields in key
 * order). A bean's properties are its public get / is getters and public fields, named with the
 * leading upper-case run lower-cased; reading sets them through a setter or else a field of the
 * same name.
 */
final class Mapper {
    private static final Map<Class<?>, Map<String, Member[]>> BEANS = new HashMap<>();

    private Mapper() {
    }

    /** Converts an app value into a stored value; also gives a deep copy of a stored value. */
    @SuppressWarnings("unchecked")
    static Object toStore(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value == FieldValue.DELETE) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Dates stay Date here, so get() on a date field gives a Date. The Firestore client stores
        // a Timestamp, returns it from get(), and converts only when mapping onto a Date property.
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value == FieldValue.SERVER_TIMESTAMP) {
            // This stub stamps the local clock at once. By default the client shows null for a
            // pending server timestamp until the write is committed and the server's time arrives.
            return new Date();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(toStore(item));
            }
            return list;
        }
        Map<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                Object v = toStore(e.getValue());
                // A FieldValue.delete() inside a map is silently dropped here, including in set().
                // The Firestore client rejects it in set() without merge, with
                // IllegalArgumentException.
                if (v != FieldValue.DELETE) {
                    map.put(e.getKey(), v);
                }
            }
            return map;
        }
        for (Map.Entry<String, Member[]> p : bean(value.getClass()).entrySet()) {
            Member read = p.getValue()[0];
            try {
                map.put(p.getKey(), toStore(read instanceof Method ? ((Method) read).invoke(value) : ((Field) read).get(value)));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not serialize " + p.getKey() + " of " + value.getClass().getName(), e);
            }
        }
        return map;
    }

    /** Converts a stored value into the given type. */
    @SuppressWarnings("unchecked")
    static Object fromStore(Object value, Type type) {
        if (value == null) {
            return null;
        }
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        Class<?> c = (Class<?>) (args != null ? ((ParameterizedType) type).getRawType() : type instanceof Class ? type : Object.class);
        if (c == Object.class) {
            return value;
        }
        if (c == int.class || c == Integer.class) {
            // A long outside the int range is silently truncated here. The client's mapper throws
            // instead, reporting a numeric value out of 32-bit integer range.
            return ((Number) value).intValue();
        }
        if (c == long.class || c == Long.class) {
            return ((Number) value).longValue();
        }
        if (c == double.class || c == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (c == float.class || c == Float.class) {
            return ((Number) value).floatValue();
        }
        if (c == boolean.class || c == Boolean.class) {
            return (Boolean) value;
        }
        if (c == String.class || c == Date.class) {
            return c.cast(value);
        }
        if (List.class.isAssignableFrom(c)) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(fromStore(item, args != null ? args[0] : Object.class));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(c)) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                map.put(e.getKey(), fromStore(e.getValue(), args != null ? args[1] : Object.class));
            }
            return map;
        }
        return toBean((Map<String, Object>) value, c);
    }

    /**
     * Sets the bean's properties in the order the client's mapper meets them: it walks the
     * document's fields as a HashMap.
     */
    static <T> T toBean(Map<String, Object> data, Class<T> type) {
        Map<String, Member[]> properties = bean(type);
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : new HashMap<>(data).entrySet()) {
                Member[] p = properties.get(e.getKey());
                Member write = p == null ? null : p[1];
                if (write instanceof Method) {
                    Method setter = (Method) write;
                    setter.invoke(bean, fromStore(e.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (write instanceof Field) {
                    Field field = (Field) write;
                    field.set(bean, fromStore(e.getValue(), field.getGenericType()));
                } else {
                    Log.w("Firestore", "No setter/field for " + e.getKey() + " found on class " + type.getName());
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName(), e);
        }
    }

    /** Property name to {reader, writer}: getter or public field; setter or field of that name. */
    private static synchronized Map<String, Member[]> bean(Class<?> type) {
        Map<String, Member[]> properties = BEANS.get(type);
        if (properties != null) {
            return properties;
        }
        properties = new TreeMap<>();
        for (Method m : type.getMethods()) {
            String name = m.getName();
            if ((name.startsWith("get") || name.startsWith("is")) && m.getParameterTypes().length == 0
                    && m.getReturnType() != void.class && included(m) && m.getDeclaringClass() != Object.class
                    && m.getDeclaringClass() != Parcelable.class) { // its getStability() is hidden from apps
                m.setAccessible(true);
                properties.put(propertyName(name.substring(name.startsWith("is") ? 2 : 3)), new Member[]{m, null});
            }
        }
        for (Field f : type.getFields()) {
            if (included(f) && !Modifier.isTransient(f.getModifiers())) {
                properties.putIfAbsent(f.getName(), new Member[]{f, null});
            }
        }
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Member[] p = properties.get(propertyName(m.getName().substring(Math.min(3, m.getName().length()))));
                if (m.getName().startsWith("set") && m.getParameterTypes().length == 1 && m.getReturnType() == void.class
                        && included(m) && p != null && p[1] == null) {
                    m.setAccessible(true);
                    p[1] = m;
                }
            }
        }
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Member[] p = properties.get(f.getName());
                if (p != null && p[1] == null && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    p[1] = f;
                }
            }
        }
        BEANS.put(type, properties);
        return properties;
    }

    private static boolean included(Member m) {
        return !Modifier.isStatic(m.getModifiers()) && !m.isSynthetic()
                && !((AnnotatedElement) m).isAnnotationPresent(Exclude.class);
    }

    /** "QAStatus" becomes "qastatus", "DateCreated" becomes "dateCreated". */
    private static String propertyName(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
