// Stand-in for the PolarDB PostgreSQL JDBC driver's CachedQuery.
package com.aliyun.polardb.core;

/** A prepared query; its key is the SQL text the statement was prepared with. */
public class CachedQuery {
    public final Object key;

    public CachedQuery(Object key) {
        this.key = key;
    }
}
