package com.calriria.common;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that keep their keys in the order they were put, so a file loaded and stored again,
 * or copied into a LinkedHashMap, keeps the order it was read in.
 */
public class OrderProperties extends Properties {

    private final Set<Object> orderedKeys = new LinkedHashSet<Object>();

    @Override
    public synchronized Object put(Object key, Object value) {
        orderedKeys.add(key);
        return super.put(key, value);
    }

    @Override
    public synchronized void putAll(Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(orderedKeys);
    }

    @Override
    public Set<Object> keySet() {
        return Collections.unmodifiableSet(orderedKeys);
    }

    @Override
    public synchronized Set<Map.Entry<Object, Object>> entrySet() {
        Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<Map.Entry<Object, Object>>();
        for (Object key : orderedKeys) {
            entries.add(new AbstractMap.SimpleImmutableEntry<Object, Object>(key, get(key)));
        }
        return entries;
    }
}
