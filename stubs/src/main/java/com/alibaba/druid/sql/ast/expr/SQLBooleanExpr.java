// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExprImpl;

public class SQLBooleanExpr extends SQLExprImpl {
    private final boolean value;

    public SQLBooleanExpr(boolean value) { this.value = value; }

    @Override
    protected void print(StringBuilder sb) { sb.append(value ? "TRUE" : "FALSE"); }
}
