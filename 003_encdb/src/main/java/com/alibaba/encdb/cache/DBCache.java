/*
 * Declares the read side of a per-connection catalog: the dialect, the schema repository, SQL
 * types by oid, name or category, function signatures by name, cast checks between type names, and
 * a call to load given tables.
 */
package com.alibaba.encdb.cache;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.repository.SchemaRepository;
import com.alibaba.encdb.type.SQLType;
import com.alibaba.encdb.type.Signature;

import java.sql.Connection;
import java.util.Set;

public interface DBCache {
    DbType getDBType();

    SchemaRepository getSchemaRepository();

    SQLType getSQLType(int oid);
    SQLType getSQLType(String name);
    Set<SQLType> getSQLTypes();
    SQLType getPreferredType(String category);

    Set<Signature> getSignatures(String name);

    boolean castTo(String from, String to);
    boolean directCastTo(String from, String to);

    Connection getConnection();
    void fetchTables(Set<String> tableNames);

}
