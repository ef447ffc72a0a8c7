// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

/** A literal with an exponent, such as 1.5e3; printed as written. */
public class SQLRealExpr extends SQLExprImpl {
    private final Float value;
    private final String text;

    public SQLRealExpr(Float value, String text) {
        this.value = value;
        this.text = text;
    }

    public Float getValue() { return value; }

    @Override
    public void accept(SQLASTVisitor v) {
        v.visit(this);
        v.endVisit(this);
    }

    @Override
    protected void print(StringBuilder sb) { sb.append(text); }
}
