package com.minezo.app_protect;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most {@code capacity} entries that evicts the least recently used one. Not
 * synchronized.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int capacity;

    public LRUCache(int capacity) {
        // Access order is on, so a get moves an entry to the end, and eviction drops the entry
        // least recently read or written.
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each insertion, so size never passes capacity.
        return size() > this.capacity;
    }
}
