// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.dialect.postgresql.ast.stmt;

import com.alibaba.druid.sql.ast.statement.SQLRawStatement;

/** BEGIN [...] */
public class PGStartTransactionStatement extends SQLRawStatement {
    public PGStartTransactionStatement(String text) { super(text); }
}
