package com.alibaba.encdb.cache;

import com.alibaba.druid.util.JdbcConstants;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Builds the rewriter's catalog cache on a live PostgreSQL connection; the cache keeps the
 * connection for the tables it fetches later.
 */
public class CacheService {
    /**
     * conn must stay open while the cache is in use. The SQLException from building the cache is
     * rethrown wrapped in RuntimeException.
     */
    public static DBCache getFixedDBCache(Connection conn) {
        try {
            return new FixedDBCache(conn, JdbcConstants.POSTGRESQL);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
