// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

/** A qualified column reference, owner.name. */
public class SQLPropertyExpr extends SQLResolvedName {
    private final SQLExpr owner;

    public SQLPropertyExpr(SQLExpr owner, String name) {
        super(name);
        this.owner = own(owner);
    }

    /** The qualifier: a table name or alias, itself possibly qualified. */
    public SQLExpr getOwner() { return owner; }

    @Override
    public void accept(SQLASTVisitor v) {
        v.visit(this);
        v.endVisit(this);
    }

    @Override
    protected void print(StringBuilder sb) { sb.append(owner).append(".").append(getName()); }
}
