// Part of the small Firestore replacement (a server that can't be had here): field values stored the way
// Firestore keeps them (whole numbers as Long, Float as Double, maps and lists copied), and dotted field paths.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {
    private Values() {
    }

    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) return copyMap((Map<?, ?>) value);
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(normalize(item));
            return list;
        }
        return value;
    }

    static Map<String, Object> copyMap(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) copy.put(String.valueOf(e.getKey()), normalize(e.getValue()));
        return copy;
    }

    /** Sets a dotted path such as "aa.id", making the maps on the way. */
    @SuppressWarnings("unchecked")
    static void putPath(Map<String, Object> fields, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> map = fields;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = map.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                map.put(parts[i], next);
            }
            map = (Map<String, Object>) next;
        }
        map.put(parts[parts.length - 1], value);
    }

    /** Looks up a dotted path; Values.MISSING when a part is absent. */
    static Object getPath(Map<String, Object> fields, String path) {
        Object value = fields;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(part)) return MISSING;
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    /** Merges the given fields into the stored ones, map by map. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
    }

    static final Object MISSING = new Object();
}
