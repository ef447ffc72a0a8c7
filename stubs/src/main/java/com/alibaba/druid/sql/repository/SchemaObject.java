// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.repository;

import com.alibaba.druid.sql.ast.SQLStatement;

/** A table known to the repository, by its CREATE TABLE statement. */
public class SchemaObject {
    private final SQLStatement statement;

    SchemaObject(SQLStatement statement) { this.statement = statement; }

    public SQLStatement getStatement() { return statement; }
}
