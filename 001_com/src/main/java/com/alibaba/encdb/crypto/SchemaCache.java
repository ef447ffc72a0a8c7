/*
 * Caches column encryption types for each schema-and-table pair, keyed by a MultiKey over the two
 * names. On a miss, online mode loads the table's whole column map once through Utils.getTblSchema
 * and keeps it, while offline mode never queries and answers unknown or null. put seeds entries
 * directly, and the remaining methods are aliases of these three.
 */
package com.alibaba.encdb.crypto;

import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.exception.EncdbException;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections4.keyvalue.MultiKey;

/**
 * Cache of EncType information
 */
public class SchemaCache {
    /**
     * Decides, on a cache miss, whether the database may be queried.
     */
    private final Constants.SDKMode sdkMode;
    /**
     * Maps each table to its column-name-to-EncType map; entries are never evicted.
     */
    private final LinkedHashMap<MultiKey, Map<String, EncType>> encTypeCache;

    public SchemaCache(Constants.SDKMode sdkMode) {
        encTypeCache = new LinkedHashMap<>();
        this.sdkMode = sdkMode;
    }

    /**
     * get the EncType information
     */
    public EncType getEncType(String schemaName, String tblName, String colName, Connection dbConnection) {
        // The connection is required even when the cache would hit, because an empty schema name
        // is resolved through it.
        if (dbConnection == null) {
            throw new EncdbException("db connection is not set");
        }
        try {
            // For example, getEncType(null, "t", "c", conn) with current schema public looks up
            // the key (public, t).
            if (schemaName == null || schemaName.isEmpty()) {
                schemaName = dbConnection.getSchema();
            }
        } catch (Exception e) {
            throw new EncdbException("db connection getSchema error:" + e);
        }

        MultiKey mk = new MultiKey(schemaName, tblName);
        Map<String, EncType> m = encTypeCache.get(mk);
        if (null == m) {
            // An offline miss is not cached, so a later put for that table still takes effect.
            if (sdkMode == Constants.SDKMode.Offline) {
                return EncType.enc_unknown;
            } else {
                m = Utils.getTblSchema(schemaName, tblName, dbConnection);
                encTypeCache.put(mk, m);
            }
        }
        // A column missing from the table's map comes back as enc_unknown.
        return m.getOrDefault(colName, EncType.enc_unknown);
    }

    /**
     * get all columns which are encrypted of a table
     */
    public Map<String, EncType> getAllEncColumnNames(String schemaName, String tblName, Connection dbConnection) {
        if (dbConnection == null) {
            throw new EncdbException("db connection is not set");
        }
        try {
            if (schemaName == null || schemaName.isEmpty()) {
                schemaName = dbConnection.getSchema();
            }
        } catch (Exception e) {
            throw new EncdbException("db connection getSchema error:" + e);
        }

        MultiKey mk = new MultiKey(schemaName, tblName);
        Map<String, EncType> m = encTypeCache.get(mk);
        if (null == m) {
            if (sdkMode == Constants.SDKMode.Offline) {
                // Offline, a table that was never put returns null rather than an empty map, so
                // callers must check for it.
                return null;
            } else {
                m = Utils.getTblSchema(schemaName, tblName, dbConnection);
                encTypeCache.put(mk, m);
            }
        }
        // The cached map itself is returned, so a caller's changes to it alter the cache.
        return m;
    }

    /**
     * add the schema into cache
     */
    public void put(String schemaName, String tableName, String columnName, EncType columnType) {
        // The names are used as given, while the getters first replace a null or empty schema with
        // the connection's, so an entry put under an empty schema is not found by them.
        MultiKey mk = new MultiKey(schemaName, tableName);
        Map<String, EncType> m = encTypeCache.getOrDefault(mk, null);
        if (null == m) {
            m = new LinkedHashMap<>();
            encTypeCache.put(mk, m);
        }
        // A repeated column name overwrites its earlier type.
        m.put(columnName, columnType);
    }

    public EncType getColumnEncType(String schemaName, String tblName, String colName, Connection dbConnection) {
        return getEncType(schemaName, tblName, colName, dbConnection);
    }

    public EncType resolve(String schemaName, String tblName, String colName, Connection dbConnection) {
        return getEncType(schemaName, tblName, colName, dbConnection);
    }

    public Map<String, EncType> getColumnEncTypes(String schemaName, String tblName, Connection dbConnection) {
        return getAllEncColumnNames(schemaName, tblName, dbConnection);
    }

    public void setColumnEncType(String schemaName, String tableName, String columnName, EncType columnType) {
        put(schemaName, tableName, columnName, columnType);
    }

    public void addColumnKey(String schemaName, String tableName, String columnName, EncType columnType) {
        put(schemaName, tableName, columnName, columnType);
    }
}
