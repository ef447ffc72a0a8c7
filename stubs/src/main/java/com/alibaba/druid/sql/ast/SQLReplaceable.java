// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast;

public interface SQLReplaceable {
    /** Puts target in the place of the child expr; false if expr is not a child. */
    boolean replace(SQLExpr expr, SQLExpr target);
}
