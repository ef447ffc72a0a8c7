/*
 * Caches, for each (schema, table) pair, a map from column name to `EncType`. The map is loaded
 * from the database through `Utils.getTblSchema` on the first lookup and reused afterwards. In
 * Offline mode the database is never queried: a lookup that misses returns `enc_unknown` or null,
 * so only entries added through `putColumnType` are known. Entries are never evicted or reloaded.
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

public class TableSchemaCache {
    private final Constants.SDKMode sdkMode;
    /**
     * Keyed by `MultiKey(schemaName, tblName)`; the value maps column names to their encryption
     * types.
     */
    private final LinkedHashMap<MultiKey, Map<String, EncType>> schemaCache;

    public TableSchemaCache(Constants.SDKMode sdkMode) {
        this.schemaCache = new LinkedHashMap<>();
        this.sdkMode = sdkMode;
    }

    public EncType getColumnType(String schemaName, String tblName, String colName, Connection dbConnection){
        // The connection is required even when the table is already cached.
        if(dbConnection == null){
            throw new EncdbException("db connection is not set");
        }
        try {
            // A null or empty schema becomes the connection's current schema. For example, schema
            // "" on a connection whose schema is public gives the key (public, tblName).
            if(schemaName == null || schemaName.isEmpty()) {
                schemaName = dbConnection.getSchema();
            }
        }catch (Exception e){
            throw new EncdbException("db connection getSchema error:" + e);
        }
        MultiKey mk = new MultiKey(schemaName, tblName);
        Map<String, EncType> m = schemaCache.get(mk);
        if(null == m) {
            if (sdkMode == Constants.SDKMode.Offline) {
                return EncType.enc_unknown;
            }
            m = Utils.getTblSchema(schemaName, tblName, dbConnection);
            schemaCache.put(mk, m);
        }
        // A column missing from the table map yields `enc_unknown` rather than null.
        return m.getOrDefault(colName, EncType.enc_unknown);
    }

    public Map<String, EncType> getTableSchema(String schemaName, String tblName, Connection dbConnection) {
        if(dbConnection == null){
            throw new EncdbException("db connection is not set");
        }
        try {
            if(schemaName == null || schemaName.isEmpty()) {
                schemaName = dbConnection.getSchema();
            }
        }catch (Exception e){
            throw new EncdbException("db connection getSchema error:" + e);
        }
        MultiKey mk = new MultiKey(schemaName, tblName);
        Map<String, EncType> m = schemaCache.get(mk);
        if(null == m) {
            if (sdkMode == Constants.SDKMode.Offline) {
                // This lookup returns null here, where `getColumnType` returns `enc_unknown`.
                return null;
            }
            m = Utils.getTblSchema(schemaName, tblName, dbConnection);
            schemaCache.put(mk, m);
        }
        // Returns the cached map itself, so changes made by the caller alter the cache.
        return m;
    }

    public void putColumnType(String schemaName, String tableName, String columnName, EncType columnType) {
        // The schema name is used exactly as given, with no fallback to the connection's schema.
        // An entry stored under a null schema is therefore not found by lookups that replace null
        // with the connection's schema.
        MultiKey mk = new MultiKey(schemaName, tableName);
        Map<String, EncType> m = schemaCache.getOrDefault(mk, null);
        if(null == m) {
            m = new LinkedHashMap<>();
            schemaCache.put(mk, m);
        }
        m.put(columnName, columnType);
    }

}
