/*
 * Backs the map with a ConcurrentHashMap keyed by Key objects, weak references that hash by
 * identity. Every operation first drains the reference queue, dropping entries whose keys have
 * been collected. Only put and putIfAbsent store keys registered with the queue. Lookups, removals
 * and replacements build a throwaway Key without a queue, which matches a stored one through the
 * same identity hash and an == comparison of the referents.
 */
package com.minezo.app_protect;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A ConcurrentMap whose keys are compared by identity and held weakly: an entry goes once its
 * key has been garbage collected. Null keys are not supported.
 */
public class ConcurrentWeakIdentityHashMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {
    private final ConcurrentHashMap<Key<K>, V> map = new ConcurrentHashMap<Key<K>, V>();
    private final ReferenceQueue<K> queue = new ReferenceQueue<K>();

    @Override
    public V get(Object key) {
        purge();
        // The lookup Key has no queue, so it is never enqueued; only stored keys need purging.
        return this.map.get(new Key<K>(key, null));
    }

    @Override
    public boolean containsKey(Object key) {
        purge();
        return this.map.containsKey(new Key<K>(key, null));
    }

    @Override
    public V put(K key, V value) {
        purge();
        return this.map.put(new Key<K>(key, this.queue), value);
    }

    @Override
    public V remove(Object key) {
        purge();
        return this.map.remove(new Key<K>(key, null));
    }

    @Override
    public V putIfAbsent(K key, V value) {
        purge();
        return this.map.putIfAbsent(new Key<K>(key, this.queue), value);
    }

    @Override
    public boolean remove(Object key, Object value) {
        purge();
        return this.map.remove(new Key<K>(key, null), value);
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        purge();
        return this.map.replace(new Key<K>(key, null), oldValue, newValue);
    }

    @Override
    public V replace(K key, V value) {
        purge();
        return this.map.replace(new Key<K>(key, null), value);
    }

    /**
     * A snapshot of the entries whose keys are still alive.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        purge();
        Set<Map.Entry<K, V>> entries = new HashSet<Map.Entry<K, V>>();
        for (Map.Entry<Key<K>, V> entry : this.map.entrySet()) {
            // A key collected after purge reads as null here and is skipped, so the snapshot holds
            // only live keys.
            K key = entry.getKey().get();
            if (key != null) {
                entries.add(new AbstractMap.SimpleImmutableEntry<K, V>(key, entry.getValue()));
            }
        }
        return entries;
    }

    private void purge() {
        Reference<? extends K> reference;
        while ((reference = this.queue.poll()) != null) {
            // The polled reference is the stored Key itself: its referent is already cleared, but
            // the this == other check in equals and the cached hash still find its entry.
            this.map.remove(reference);
        }
    }

    private static class Key<K> extends WeakReference<K> {
        /**
         * Cached when the Key is made, because once the referent is collected, identityHashCode
         * can no longer be computed, and lookup and stored Keys must hash alike.
         */
        private final int hash;

        @SuppressWarnings("unchecked")
        Key(Object key, ReferenceQueue<K> queue) {
            super((K) key, queue);
            this.hash = System.identityHashCode(key);
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            Object key = get();
            // Two distinct Keys whose referents are both cleared are unequal, so dead entries
            // never match lookups; a null key never equals anything, so looking it up finds
            // nothing.
            return key != null && other instanceof Key && key == ((Key<?>) other).get();
        }
    }
}
