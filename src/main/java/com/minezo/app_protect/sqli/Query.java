/*
 * Holds a SQL string with its connection id, and keeps queries in one cache shared by all
 * instances and bounded at 100 entries. A query stored under a key by push can be taken back out
 * once by pop, which removes it.
 */
package com.minezo.app_protect.sqli;

import com.minezo.app_protect.LRUCache;

public class Query {
    private static LRUCache<Object, Query> cache = new LRUCache<>(100);

    private String sql;
    private String connectionId;

    public Query(final String sql, final String connectionId) {
        this.sql = sql;
        this.connectionId = connectionId;
    }

    public String getSql() {
        return sql;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public static void push(final Object key, final Query query) {
        cache.put(key, query);
    }

    public static Query pop(final Object key) {
        return cache.remove(key);
    }
}
