// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.List;

/** A call of an aggregate function (count, sum, ...), possibly with DISTINCT. */
public class SQLAggregateExpr extends SQLMethodInvokeExpr {
    private final boolean distinct;

    public SQLAggregateExpr(String methodName, boolean distinct, List<SQLExpr> arguments) {
        super(methodName, arguments);
        this.distinct = distinct;
    }

    @Override
    public void accept(SQLASTVisitor v) {
        if (v.visit(this)) acceptChildren(v);
        v.endVisit(this);
    }

    @Override
    protected void printArguments(StringBuilder sb) {
        if (distinct) sb.append("DISTINCT ");
        super.printArguments(sb);
    }
}
