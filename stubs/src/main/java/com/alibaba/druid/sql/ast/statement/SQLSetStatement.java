// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

/** SET, RESET. */
public class SQLSetStatement extends SQLRawStatement {
    /**
     * Only the text is kept here; druid parses SET assignments into items.
     */
    public SQLSetStatement(String text) { super(text); }
}
