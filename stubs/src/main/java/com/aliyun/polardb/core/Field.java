// Stand-in for the PolarDB PostgreSQL JDBC driver's Field, on org.postgresql's.
package com.aliyun.polardb.core;

/** A result column: its label and type oid. */
public class Field extends org.postgresql.core.Field {
    public Field(String name, int oid) {
        super(name, oid);
    }
}
