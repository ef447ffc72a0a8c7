// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

/** ROLLBACK, ABORT. */
public class SQLRollbackStatement extends SQLRawStatement {
    public SQLRollbackStatement(String text) { super(text); }
}
