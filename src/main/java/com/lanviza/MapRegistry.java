/*
 * Stores maps under increasing int keys so that code holding only the key can fetch them later;
 * getInstance lazily creates one shared registry.
 */
package com.lanviza;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MapRegistry {
    private static MapRegistry instance;

    private int nextKey = 0;
    private final Map entries;

    public MapRegistry() {
        entries = Collections.synchronizedMap(new HashMap());
    }

    public static MapRegistry getInstance() {
        if (instance == null) {
            synchronized (MapRegistry.class) {
                if (instance == null) {
                    instance = new MapRegistry();
                }
            }
        }
        return instance;
    }

    public int store(Map data) {
        int key;
        // The counter is bumped under this object's lock so concurrent store calls never get the
        // same key.
        synchronized (this) {
            key = nextKey;
            nextKey += 1;
        }
        entries.put(key, data);
        return key;
    }

    public Map get(Integer key) {
        return (Map) entries.get(key);
    }

    public void remove(Integer key) {
        entries.remove(key);
    }

    public int size() {
        return entries.size();
    }
}
