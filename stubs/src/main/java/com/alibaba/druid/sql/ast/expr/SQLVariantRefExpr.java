// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

/** A parameter placeholder "?"; the index is its 0-based position in the parsed text. */
public class SQLVariantRefExpr extends SQLExprImpl {
    private final String name;
    private int index = -1;

    public SQLVariantRefExpr(String name) { this.name = name; }

    public int getIndex() { return index; }

    public void setIndex(int index) { this.index = index; }

    @Override
    public void accept(SQLASTVisitor v) {
        v.visit(this);
        v.endVisit(this);
    }

    @Override
    protected void print(StringBuilder sb) { sb.append(name); }
}
