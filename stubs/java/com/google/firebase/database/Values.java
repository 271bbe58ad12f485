// Part of the Firebase Realtime Database stand-in (not served here): turns the app's values into
// the plain tree values the database keeps (sorted maps, Long, Double, String, Boolean) and back
// into the app's models, and orders keys and values the way the database does.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class Values {

    /** Keys that read as 32-bit integers come first, in numeric order; then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private static final Map<Class<?>, Map<String, Property>> PROPERTIES = new ConcurrentHashMap<>();

    private Values() {
    }

    private static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static TreeMap<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    // ---- writing: app value -> plain value ----

    static Object toPlain(Object value) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // Whole numbers are kept as Long, as a JSON store would give them back.
            if (d == Math.rint(d) && Math.abs(d) < 9.0e18) return (long) d;
            return d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        TreeMap<String, Object> node = newNode();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                String key = String.valueOf(e.getKey());
                // As the database: a key is not empty and has none of . # $ [ ] /
                if (key.isEmpty() || key.matches(".*[.#$\\[\\]/].*")) {
                    // The SDK throws DatabaseException for such a key, where this stub throws
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("Invalid key: '" + key + "'");
                }
                put(node, key, toPlain(e.getValue()));
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                put(node, String.valueOf(i++), toPlain(item));
            }
        } else {
            Class<?> type = value.getClass();
            if (type.getName().startsWith("java.") || type.getName().startsWith("android.")) {
                throw new IllegalArgumentException("Cannot store a value of type " + type.getName());
            }
            for (Property p : properties(type).values()) {
                if (p.getter != null || p.field != null) {
                    put(node, p.name, toPlain(p.read(value)));
                }
            }
        }
        // An empty node is no node at all.
        return node.isEmpty() ? null : node;
    }

    private static void put(TreeMap<String, Object> node, String key, Object plain) {
        if (plain != null) node.put(key, plain);
    }

    // ---- reading: plain value -> app value ----

    static Object fromPlain(Object value, Type type) {
        if (value == null) return null;
        Class<?> raw;
        Type[] args = null;
        if (type instanceof ParameterizedType) {
            raw = (Class<?>) ((ParameterizedType) type).getRawType();
            args = ((ParameterizedType) type).getActualTypeArguments();
        } else if (type instanceof Class) {
            raw = (Class<?>) type;
        } else {
            raw = Object.class;
        }

        if (raw == Object.class) return copyOut(value);
        if (raw == String.class) {
            if (value instanceof String) return value;
            throw mismatch(value, raw);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (value instanceof Boolean) return value;
            throw mismatch(value, raw);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            if (!(value instanceof Number)) throw mismatch(value, raw);
            return toNumber((Number) value, raw);
        }
        if (raw.isAssignableFrom(HashMap.class)) {
            if (!(value instanceof Map)) throw mismatch(value, raw);
            Type valueType = args != null ? args[1] : Object.class;
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put((String) e.getKey(), fromPlain(e.getValue(), valueType));
            }
            return out;
        }
        if (raw.isAssignableFrom(ArrayList.class)) {
            Type itemType = args != null ? args[0] : Object.class;
            List<Object> out = new ArrayList<>();
            if (value instanceof Map) {
                for (Object item : ((Map<?, ?>) value).values()) out.add(fromPlain(item, itemType));
            } else {
                throw mismatch(value, raw);
            }
            return out;
        }
        if (!(value instanceof Map)) throw mismatch(value, raw);
        return toModel((Map<?, ?>) value, raw);
    }

    private static Object toModel(Map<?, ?> node, Class<?> type) {
        Object model;
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            model = c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a no-argument constructor", e);
        }
        Map<String, Property> props = properties(type);
        for (Map.Entry<?, ?> e : node.entrySet()) {
            Property p = props.get(e.getKey());
            if (p != null) p.write(model, e.getValue());
        }
        return model;
    }

    private static Object toNumber(Number n, Class<?> type) {
        // A long outside the int range wraps here, where the SDK throws a DatabaseException.
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        if (type == short.class || type == Short.class) return n.shortValue();
        if (type == byte.class || type == Byte.class) return n.byteValue();
        if (type == Number.class) return n;
        throw mismatch(n, type);
    }

    /** Hands out maps as fresh HashMaps, so a caller never changes the tree. */
    private static Object copyOut(Object value) {
        // Nodes always come out as HashMap here, where the SDK gives back an ArrayList for a node
        // keyed like array indices.
        if (!(value instanceof Map)) return value;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            out.put((String) e.getKey(), copyOut(e.getValue()));
        }
        return out;
    }

    private static IllegalArgumentException mismatch(Object value, Class<?> type) {
        return new IllegalArgumentException("Can't convert a value of type "
                + value.getClass().getName() + " to type " + type.getName());
    }

    // ---- model properties: public fields, getters and setters, minus @Exclude ----

    private static final class Property {
        final String name;
        Method getter;
        Method setter;
        Field field;

        Property(String name) {
            this.name = name;
        }

        Object read(Object model) {
            try {
                return getter != null ? getter.invoke(model) : field.get(model);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Can't read " + name, e);
            }
        }

        void write(Object model, Object plain) {
            try {
                if (setter != null) {
                    Type type = setter.getGenericParameterTypes()[0];
                    Object v = fromPlain(plain, type);
                    if (v != null || !setter.getParameterTypes()[0].isPrimitive()) setter.invoke(model, v);
                } else if (field != null && !Modifier.isFinal(field.getModifiers())) {
                    Object v = fromPlain(plain, field.getGenericType());
                    if (v != null || !field.getType().isPrimitive()) field.set(model, v);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Can't set " + name, e);
            }
        }
    }

    private static Map<String, Property> properties(Class<?> type) {
        Map<String, Property> found = PROPERTIES.get(type);
        if (found != null) return found;
        Map<String, Property> props = new LinkedHashMap<>();
        for (Method m : type.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()
                    || m.getDeclaringClass() == Object.class || m.isAnnotationPresent(Exclude.class)) {
                continue;
            }
            String n = m.getName();
            int params = m.getParameterTypes().length;
            Class<?> ret = m.getReturnType();
            if (params == 0 && n.length() > 3 && n.startsWith("get") && ret != void.class) {
                property(props, n.substring(3)).getter = m;
            } else if (params == 0 && n.length() > 2 && n.startsWith("is")
                    && (ret == boolean.class || ret == Boolean.class)) {
                property(props, n.substring(2)).getter = m;
            } else if (params == 1 && n.length() > 3 && n.startsWith("set")) {
                Property p = property(props, n.substring(3));
                if (p.setter == null) p.setter = m;
            }
        }
        for (Field f : type.getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isAnnotationPresent(Exclude.class)) {
                continue;
            }
            Property p = props.get(f.getName());
            if (p == null) {
                p = new Property(f.getName());
                props.put(f.getName(), p);
            }
            p.field = f;
        }
        PROPERTIES.put(type, props);
        return props;
    }

    private static Property property(Map<String, Property> props, String suffix) {
        // Only the first character is lowered, so getURL gives uRL, where the SDK lowers the whole
        // leading run of capitals and gives url.
        String name = Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1);
        Property p = props.get(name);
        if (p == null) {
            p = new Property(name);
            props.put(name, p);
        }
        return p;
    }

    // ---- ordering of values for orderByChild ----

    /** null, then false, true, then numbers, then strings, then nodes. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return ((Boolean) v) ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }
}
