// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.math.BigDecimal;

/** A decimal literal such as 1.5. */
public class SQLNumberExpr extends SQLExprImpl {
    private final BigDecimal value;

    public SQLNumberExpr(BigDecimal value) { this.value = value; }

    public Number getValue() { return value; }

    @Override
    public void accept(SQLASTVisitor v) {
        v.visit(this);
        v.endVisit(this);
    }

    @Override
    protected void print(StringBuilder sb) { sb.append(value.toPlainString()); }
}
