// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

/** An integer literal: an Integer when in int range, else a Long or BigInteger. */
public class SQLIntegerExpr extends SQLExprImpl {
    private final Number value;

    public SQLIntegerExpr(Number value) { this.value = value; }

    public Number getValue() { return value; }

    @Override
    public void accept(SQLASTVisitor v) {
        v.visit(this);
        v.endVisit(this);
    }

    @Override
    protected void print(StringBuilder sb) { sb.append(value); }
}
