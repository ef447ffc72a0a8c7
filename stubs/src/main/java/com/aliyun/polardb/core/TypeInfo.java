// Stand-in for the PolarDB PostgreSQL JDBC driver's TypeInfo, on org.postgresql's.
package com.aliyun.polardb.core;

import java.sql.SQLException;

/** The type catalog of a connection; its look-ups run on the org.postgresql connection itself. */
public class TypeInfo {
    private final org.postgresql.core.TypeInfo delegate;

    public TypeInfo(org.postgresql.core.TypeInfo delegate) {
        this.delegate = delegate;
    }

    /** The type name of oid, e.g. "int4" or "enc_int4". */
    public String getPGType(int oid) throws SQLException {
        return delegate.getPGType(oid);
    }
}
