// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

/** START TRANSACTION [...] */
public class SQLStartTransactionStatement extends SQLRawStatement {
    public SQLStartTransactionStatement(String text) { super(text); }
}
