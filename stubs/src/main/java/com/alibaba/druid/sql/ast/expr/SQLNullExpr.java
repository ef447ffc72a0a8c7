// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExprImpl;

public class SQLNullExpr extends SQLExprImpl {
    @Override
    protected void print(StringBuilder sb) { sb.append("NULL"); }
}
