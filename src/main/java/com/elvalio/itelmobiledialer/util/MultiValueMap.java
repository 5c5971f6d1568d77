/*
 * Groups values by key in lists created on the first put, keeping duplicates and insertion order;
 * every method holds the object's lock.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from a key to the list of values put under it. Synchronized, and getKeys returns a
 * copy, because one thread changes the map while another walks its keys.
 */
public class MultiValueMap<K, V> {
    private final Map<K, List<V>> map = new HashMap<>();

    public synchronized void put(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<>();
            map.put(key, values);
        }
        values.add(value);
    }

    /**
     * The key's list, or null when the key is absent.
     */
    public synchronized List<V> get(K key) {
        // Returns the stored list itself, so later puts under the key show up in it.
        return map.get(key);
    }

    public synchronized void remove(K key) {
        map.remove(key);
    }

    public synchronized Set<K> getKeys() {
        // Copied under the lock; its order follows the HashMap's iteration, not insertion.
        return new LinkedHashSet<>(map.keySet());
    }
}
