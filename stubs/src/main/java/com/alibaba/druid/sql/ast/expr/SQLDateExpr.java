// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.visitor.SQLASTVisitor;

public class SQLDateExpr extends SQLTemporalExpr {
    public SQLDateExpr(String literal) { super("DATE", literal); }

    @Override
    public void accept(SQLASTVisitor v) {
        v.visit(this);
        v.endVisit(this);
    }
}
