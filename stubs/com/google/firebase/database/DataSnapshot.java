/*
 * Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging view of a node.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * getValue(Class) turns numbers only into Integer or Long and otherwise casts the stored value or
 * its HashMap copy, so a custom class, or Double from a whole number, throws ClassCastException,
 * unlike Firebase, which maps values onto such classes.
 */
public class DataSnapshot {
    private final String key;
    final Object value;
    private final String orderBy;

    DataSnapshot(String key, Object value, String orderBy) {
        this.key = key;
        this.value = value;
        this.orderBy = orderBy;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** Long, String, Boolean, or a Map for a node with children. */
    public Object getValue() {
        return plain(value);
    }

    public <T> T getValue(Class<T> type) {
        return convert(value, type);
    }

    public DataSnapshot child(String path) {
        List<String> parts = FirebaseDatabase.path(Collections.<String>emptyList(), path);
        return new DataSnapshot(parts.get(parts.size() - 1), FirebaseDatabase.at(value, parts), null);
    }

    /** In Firebase's order: by key, by value or by a child's value, as the query asked. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<String, Object> e : FirebaseDatabase.asMap(value).entrySet())
                children.add(new DataSnapshot(e.getKey(), e.getValue(), null));
        Collections.sort(children, (a, b) -> {
            int c = orderBy == null ? 0 : compareValues(a.orderValue(orderBy), b.orderValue(orderBy));
            return c != 0 ? c : compareKeys(a.key, b.key);
        });
        return children;
    }

    private Object orderValue(String orderBy) {
        return orderBy.equals("$value") ? value : FirebaseDatabase.at(value, FirebaseDatabase.path(Collections.<String>emptyList(), orderBy));
    }

    /** null, then false and true, then numbers, then strings, then nodes with children. */
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0)
            return c;
        if (a instanceof Boolean)
            return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String)
            return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    /** Keys that parse as 32-bit integers (leading zeros too) come first, by number; the rest follow as text. */
    private static int compareKeys(String a, String b) {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null)
            return ia.equals(ib) ? a.compareTo(b) : ia.compareTo(ib);
        if (ia != null || ib != null)
            return ia != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?[0-9]{1,10}"))
            return null;
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }

    static Object plain(Object value) {
        if (!(value instanceof Map))
            return value;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.asMap(value).entrySet())
            map.put(e.getKey(), plain(e.getValue()));
        return map;
    }

    static <T> T convert(Object value, Class<T> type) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Integer.class)
                return type.cast(n.intValue());
            if (type == Long.class)
                return type.cast(n.longValue());
        }
        return type.cast(plain(value));
    }
}
