package com.alibaba.encdb.cache;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.repository.SchemaRepository;
import com.alibaba.encdb.type.SqlType;
import com.alibaba.encdb.type.FunctionSignature;

import java.sql.Connection;
import java.util.Set;

/**
 * Per-connection cache of type, function-signature and table-schema metadata, keyed by upper-case
 * names.
 */
public interface DBCache {
    DbType getDBType();

    SchemaRepository getSchemaRepository();

    SqlType getSQLType(int oid);
    SqlType getSQLType(String name);
    Set<SqlType> getSQLTypes();
    SqlType getPreferredType(String category);

    Set<FunctionSignature> getSignatures(String name);

    /**
     * castTo may follow chains of casts, while directCastTo allows only a single step.
     */
    boolean castTo(String from, String to);
    boolean directCastTo(String from, String to);

    Connection getConnection();
    void fetchTables(Set<String> tableNames);

}
